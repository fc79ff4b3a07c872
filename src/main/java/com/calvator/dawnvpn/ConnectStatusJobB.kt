/*
 * Reports a connection status to the server as a POST with an empty body, carrying the user ID,
 * signature hash and elapsed time in the query string.
 */
package com.calvator.dawnvpn

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

internal class ConnectStatusJobB(private val activity: MainActivity) {

    suspend fun run(scope: CoroutineScope?) {
        val vpnapi = DawnVPNAPI()
        // Time is the number of milliseconds since connectStartMillis, for example 5000 when the
        // connection started five seconds ago.
        val dataurl = "https://www.service.example/api/connectstatus.aspx?UserID=" +
            URLEncoder.encode(MainActivity.loginUserId) + "&status=1&Sign=" + App.signatureHash + "&Version=175&Time=" +
            (System.currentTimeMillis() - activity.connectStartMillis)


        vpnapi.postContent(dataurl, "")


    }
}
