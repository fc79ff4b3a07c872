/*
 * Writes the buffer to the channel's socket until it is drained, the VPN stops or the socket
 * disconnects. Each write's byte count is added to bytesWritten. A zero-byte write is logged, then
 * it waits 30 ms and retries.
 */
package com.calvator.dawnvpn.bg.proxyservice

import com.calvator.dawnvpn.bg.VpnService

import java.nio.ByteBuffer

import proxy.DebugLog

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

suspend fun sendPendingData(buffer: ByteBuffer, channel: VPNDataTransV2Channel, bytesWritten: Ref.IntRef) {
    while (buffer.hasRemaining() && !VpnService.isStopping()) {
        if (!channel.getSocketChannel()!!.isConnected) {

            break
        }
        val written = channel.getSocketChannel()!!.write(buffer)
        // The count is added to the caller's total and never reset here.
        bytesWritten.element += written
        //客户端单一会话循环写，连接的超时机制没有。
        if (written == 0) {
            DebugLog.getInstance().logDebug("Core:=========================================写数据出错==========向服务器发送数据长度为0:")

            delay(30)
        }
    }
}
