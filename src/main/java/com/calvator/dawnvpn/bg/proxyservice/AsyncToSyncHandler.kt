/*
 * Runs a TLS handshake for an SSLEngine over a SocketChannel by looping on the engine's handshake
 * status until it finishes or stops. Unwrap steps read server bytes through a private selector
 * into packetInBuffer and feed them to the engine. Wrap steps produce one record and write it on
 * the IO dispatcher with a one-second limit. Delegated tasks run inline. handshake registers the
 * channel with that selector, so close is needed afterwards, and wrap failures throw SSLException
 * while read-loop unwrap errors, end of stream and odd statuses only log and return.
 */
package com.calvator.dawnvpn.bg.proxyservice

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.UUID

import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException

import proxy.DebugLog

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

/**
 * The coroutine context is delegated to a private Default-dispatcher scope, so the async in doWrap
 * starts a child of that scope rather than of the calling coroutine.
 */
class AsyncToSyncHandler(private val sslEngine: SSLEngine, private val channel:SocketChannel):
    CoroutineScope {


    private val scope = CoroutineScope(Dispatchers.Default)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    var uuid = UUID.randomUUID().toString()
    // 原始 SSLEngine 的缓冲区大小

    private val packetInBuffer = ByteBuffer.allocate(sslEngine.session.packetBufferSize)
    private val packetOutBuffer = ByteBuffer.allocate(sslEngine.session.packetBufferSize)
    /**
     * Counts only records built by doWrap whose first two bytes match the check there; handshake
     * unwrapping never changes it.
     */
    private var appDataRecordCount = 0L
    fun appDataRecordCountFun(): Long {
        return appDataRecordCount
    }

    private val selector = Selector.open()
    private var selectionKey:SelectionKey? = null


    internal suspend fun handshake(channel: SocketChannel) {
        // Selector registration throws IllegalBlockingModeException unless the channel is already
        // non-blocking.
        selectionKey = channel.register(selector, SelectionKey.OP_READ)
        // 循环完成握手状态机流转
        while (true) {
            when (sslEngine.handshakeStatus) {
                // 需要解包等待响应
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP -> {
                    // The 50 ms cap makes an empty wakeup re-enter the loop and re-check
                    // handshakeStatus.
                    // A suspension point, so the caller's timeout can end a handshake the server
                    // never answers.
                    yield()
                    // Records already read with an earlier flight (kept when a NEED_TASK cut the
                    // unwrap loop short) are unwrapped before waiting for the socket again.
                    if (packetInBuffer.position() > 0) {
                        // The buffer is flipped to read mode for unwrap, then compacted back to
                        // write mode. If anything was consumed, the status is re-checked, since
                        // the engine may now need a task or a wrap.
                        packetInBuffer.flip()
                        val result = sslEngine.unwrap(packetInBuffer, packetOutBuffer)
                        packetInBuffer.compact()
                        if (result.bytesConsumed() > 0) continue
                    }
                    selector.select(50) // 阻塞等待服务器响应

                    val iterator = selector.selectedKeys().iterator()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        iterator.remove()

                        if (key.isReadable) {
                            // 读取服务器返回的数据
                            // New bytes land after any partial record kept by the previous
                            // compact.
                            val readBytes = (key.channel() as SocketChannel).read(packetInBuffer)
                            // The buffer is flipped even when the read returned 0 or -1, but that
                            // branch then returns without compacting.
                            packetInBuffer.flip()
                            if (readBytes > 0) {
                                // 执行 Unwrap 操作
                                var result: SSLEngineResult
                                // Unwrapping repeats while the engine still wants input. For
                                // example, with one full record plus 100 bytes of the next, the
                                // first unwrap consumes the record and the second consumes 0 and
                                // breaks.
                                while (sslEngine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                                    try {
                                        result = sslEngine.unwrap(packetInBuffer, packetOutBuffer)

                                        if (result.bytesConsumed() == 0) {
                                            break
                                        }
                                    }catch (e:SSLException){
                                        DebugLog.getInstance().logDebug("Core:握手失败:${e.message}:${e.stackTraceToString()}")
                                        return
                                    }catch (e:Exception){
                                        DebugLog.getInstance().logDebug("Core:握手失败:${e.message}:${e.stackTraceToString()}")
                                        return
                                    }
                                }
                                // Compacting moves those leftover 100 bytes to the front, so the
                                // next read appends the rest of the record after them.
                                packetInBuffer.compact()
                            }else{return}
                        }
                    }
                }

                // 需要发送数据（网络写入）
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> {

                    doWrap()
                }

                // 需要执行耗时任务（如证书验证）
                SSLEngineResult.HandshakeStatus.NEED_TASK -> {

                    runDelegatedTasks()
                }

                // 握手成功完成
                SSLEngineResult.HandshakeStatus.FINISHED -> {

                    return // 握手结束
                }

                SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING -> {
                    DebugLog.getInstance().logDebug("DawnVPNCore：TLS握手结束:NOT_HANDSHAKING:")
                    return
                }

                else -> {
                    DebugLog.getInstance().logDebug("Core：TLS结束非标")
                    return
                }
            }
        }
    }


    fun close(){
        selectionKey?.cancel()
        selector.close()
    }

    private suspend fun doWrap(){
        // A fresh buffer of packetBufferSize holds exactly one wrapped record.
        val outBuffer = ByteBuffer.allocate(sslEngine.session.packetBufferSize)
        // Handshake wraps carry no application data, so the source is empty.
        val result = sslEngine.wrap(ByteBuffer.allocate(0), outBuffer)
        outBuffer.flip()
        // Any non-OK status, such as BUFFER_OVERFLOW or CLOSED, aborts the handshake.
        if (result.status != SSLEngineResult.Status.OK) {
            DebugLog.getInstance().logDebug("DawnVPNCore：握手过程中，状态不为成功:${result.status}")
            throw createHandshakeError("Core:建立通道:Wrap error: ${result.status}")
        }else{
            // For example, a record starting 0x17 0x03 is counted.
            if (outBuffer[0].toUByte() == 0x17.toUByte() && // Application Data Content Type
                outBuffer[1].toUByte() == 0x03.toUByte()) {  // TLS版本
                appDataRecordCount++
            }
        }

        // A write returning 0, which a non-blocking channel does when its send buffer is full,
        // ends the loop with false.
        val sendop = async(Dispatchers.IO) {
            while (outBuffer.hasRemaining()) {
                val bytesWritten = channel.write(outBuffer)
                if (bytesWritten <= 0) return@async false // 发送失败
            }
            return@async true
        }

        try {
            // Races the write against a 1000 ms timer. A false result from either side leads to
            // cancelling the write and throwing.
            val result = select<Boolean> {
                sendop.onAwait { result -> result }
                onTimeout(1000L) { // 1秒超时
                    false // 超时返回 false
                }
            }

            if(!result)
            {
                sendop.cancel()
                DebugLog.getInstance().logDebug("数据到服务器超时出错:")
                throw createHandshakeError("Wrap error: 数据到服务器超时出错")
            }
        } catch (e: TimeoutCancellationException) {
            DebugLog.getInstance().logDebug("DawnVPNCore：握手过程中，超时")
            throw createHandshakeError("Wrap error: $e")
        }
        catch (e: Exception){
            DebugLog.getInstance().logDebug("DawnVPNCore：握手过程中，其他错误$e")
            throw createHandshakeError("Wrap error: $e")
        }
        outBuffer.compact()
    }



    /**
     * Tasks run one after another on the calling thread until the engine returns null, so
     * certificate checks block here.
     */
    fun runDelegatedTasks() {
        while(true){
            val task = sslEngine.delegatedTask?:break
            task.run()
        }
    }

    fun createHandshakeError(message: String):SSLException{
        val ex = SSLException(message)
        // 截去不必要的堆栈层
        val filteredStack = ex.stackTrace.copyOfRange(2, ex.stackTrace.size) // 删除前两层帧
        ex.stackTrace = filteredStack

        return ex
    }
}
