/*
 * Posts a connect status with the user id, signature and time since the connection started.
 */
package com.calvator.dawnvpn

import java.net.URLEncoder

internal suspend fun sendConnectStatus(vpnapi: DawnVPNAPI, activity: MainActivity) {
    // Elapsed milliseconds, e.g. a start 1500 ms earlier sends Time=1500.
    val timeValue = System.currentTimeMillis() - activity.connectStartMillis
    val url = "https://www.vpnstatus.example/api/connectstatus.aspx?UserID=" +
        URLEncoder.encode(MainActivity.loginUserId) +
        "&status=0&Sign=" + App.signatureHash +
        "&Version=175&Time=" + timeValue
    vpnapi.postContent(url, "")
}
