package com.calvator.dawnvpn

// CONTRACT SKELETON (owner: account).
class LogonEventArgs(val a: String, val errorMsg: String?, val status: Int, val loginUserInfo: LoginUserInfo?, val url: String)
