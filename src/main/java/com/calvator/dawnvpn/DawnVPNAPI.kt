package com.calvator.dawnvpn

// CONTRACT SKELETON (owner: account). Blocking HTTP calls; callers run them off the main thread.
class DawnVPNAPI {
    fun execute(url: String): String? = TODO("account")
    fun postContent(url: String, body: String): String? = TODO("account")
    fun addMoreDays(key: ByteArray, userId: String?, password: String?, appSign: String) { TODO("account") }
}
