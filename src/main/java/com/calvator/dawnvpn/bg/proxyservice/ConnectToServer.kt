/*
 * Connects the socket to the server and logs each attempt; any exception is logged and reported as
 * false.
 */
package com.calvator.dawnvpn.bg.proxyservice

import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

import proxy.DebugLog

suspend fun connectToServer(remoteAddress: InetSocketAddress, socket: SocketChannel): Boolean {

    return try {
        DebugLog.getInstance().logDebug("Core:连接服务器:$remoteAddress")
        // The result is connect's own, so false can also mean a non-blocking connect is still
        // pending.
        socket.connect(remoteAddress)
    } catch (e: Exception) {
        DebugLog.getInstance().logDebug("Core:连接服务器:$remoteAddress" + "出错" + e.stackTraceToString()+e.message)
        false
    }
}
