/*
 * Reads server data into the channel's read buffer and splits it into frames, each passed to the
 * channel's processPacket. The buffer keeps any unfinished tail in write mode between calls. The
 * first three bytes must match the channel's magic bytes. When a frame had to wait for more data,
 * the wait time decides whether the channel is marked slow. The function returns false on end of
 * stream, a read error or bad magic bytes, and true otherwise.
 */
package com.calvator.dawnvpn.bg.proxyservice

import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

import proxy.DebugLog

import kotlin.jvm.internal.Ref

suspend fun readFromServer(key: SelectionKey, channel: VPNDataTransV2Channel, lastData: Ref.LongRef): Boolean {
    val buffer = channel.readBuffer()

    try {
        val bytesRead = (key.channel() as SocketChannel).read(buffer)
        if (bytesRead < 0) {
            return false
        }
        if (bytesRead == 0) {
            DebugLog.getInstance().logDebug("Core:从服务器端获得的数据，接收数据出错:长度为0 ")
            return true
        }
    } catch (e: Exception) {
        DebugLog.getInstance().logDebug("Core:从服务器端获得的数据，接收数据出错:${e.message}")
        return false
    }


    buffer.flip()

    // Headers are only parsed once at least 29 bytes are buffered; fewer bytes are compacted and
    // kept for the next read.
    if (buffer.remaining() >= 29) {
        val magicNum = channel.magicBytes()
        if (buffer.get(0) != magicNum[0] || buffer.get(1) != magicNum[1] || buffer.get(2) != magicNum[2]) {
            DebugLog.getInstance().logDebug("Core:从服务器端获得的数据，内容不正确,标识不对:" + buffer.get(0).toUByte()+":"+buffer.get(1).toUByte()+":"+buffer.get(2).toUByte() + " Data Length"+ buffer.remaining() )
            return false
        }

        while (buffer.hasRemaining()) {
            if (buffer.remaining() < 29) {
                buffer.compact()
                break
            }

            // Bytes 3 and 4 are read by absolute index, so the current frame must start at index
            // 0.
            val lengthHigh: UByte = buffer[3].toUByte()
            val lengthLow: UByte = buffer[4].toUByte()

            // 帧总长度 = 第3、4字节(大端)给出的长度 + 5字节头
            val frameTotalLength = ((lengthHigh.toInt() shl 8) or lengthLow.toInt()) + 5
            // For example, bytes 3 and 4 of 0x01 and 0x2C give 300 + 5 = 305 bytes, so with 200
            // bytes buffered the frame waits.
            if (frameTotalLength <= buffer.remaining()) {
                if (lastData.element > 0 && channel.getMode() == VPNChannelPools.TunnelLoadBalancer.currentMode() ) { //处理超时会话
                    // A wait of over 300 ms marks the channel slow, but fewer than 10 pending
                    // items clears it right after.
                    if (System.currentTimeMillis() - lastData.element > 300) {
                        channel.markSlow()
                    }
                    if (channel.getPendingCount() < 10) {
                        channel.clearSlow()
                    }
                    lastData.element = 0
                }

                val frame = ByteArray(frameTotalLength)
                buffer.get(frame)

                val scratchBuffer = channel.getScratchBuffer()
                channel.processPacket(frame, scratchBuffer)


                // Compacting and then flipping moves the next frame to index 0 and keeps the
                // buffer in read mode.
                if (buffer.hasRemaining()) {
                    buffer.compact()
                    buffer.flip()
                } else {
                    buffer.clear()
                    break
                }
            } else {
                // This keeps the partial frame and stamps the time, so the next call can measure
                // the wait.
                buffer.compact()
                if (buffer.remaining()>0){
                    lastData.element=System.currentTimeMillis()
                }

                break
            }
        }
    } else {
        buffer.compact()
    }
    return true
}
