/*
 * Builds a request carrying the URL-encoded login user ID and hands it to the shared API object's
 * execute call.
 */
package com.calvator.dawnvpn

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

internal class AddMoreDaysJob(private val vpnapi: DawnVPNAPI) {

    suspend fun run(scope: CoroutineScope?) {
        val geturl = "https://www.service.example/api/morecoin.aspx?UserID=" + URLEncoder.encode(MainActivity.loginUserId)

        vpnapi.execute(geturl)
    }
}
