/*
 * Posts connect status 1 for the logged-in user, with the app's signature hash and elapsed connect
 * time, to the service's connectstatus endpoint.
 */
package com.calvator.dawnvpn

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

internal class ConnectStatusJobA(private val activity: MainActivity) {

    suspend fun run(scope: CoroutineScope?) {
        val vpnapi = DawnVPNAPI()
        // Time is milliseconds since connectStartMillis, e.g. 1500 if connecting began 1.5 s
        // earlier.
        val dataurl = "https://www.service.example/api/connectstatus.aspx?UserID=" +
            URLEncoder.encode(MainActivity.loginUserId) + "&status=1&Sign=" + App.signatureHash + "&Version=175&Time=" +
            (System.currentTimeMillis() - activity.connectStartMillis)


        // All data travels in the query string; the posted body is empty.
        vpnapi.postContent(dataurl, "")


    }
}
