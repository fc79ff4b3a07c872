package com.calvator.dawnvpn

// Result of one login, handed to the login callback: the server's status and user info, the error text and the URL.
class LogonEventArgs(val a: String, val errorMsg: String?, val status: Int, val loginUserInfo: LoginUserInfo?, val url: String)
