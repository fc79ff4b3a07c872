/*
 * Represents one remote connection bound to a VPNDataTransV2Channel, framing outgoing data with
 * its random signature and a running sequence number. bindChannel must be called first: it records
 * the channel and socket, registers this object in the channel's remoteServers under the Base64
 * form of remoteSign, and installs the onClosed hook. The encodeType methods build frames for the
 * channel. close tears down the key and socket once, notifies the channel and sends a final frame.
 * Coroutines run in the object's own scope, which cancelScope cancels.
 */
package com.calvator.dawnvpn.bg.proxyservice

import android.os.Build
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import proxy.ByteUtils
import proxy.DebugLog
import kotlinx.coroutines.Dispatchers

class RemoteServer : CoroutineScope {

    /**
     * Resolved on each access, so the later-declared scope is already initialised whenever it is
     * read.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = CoroutineScope(Dispatchers.Default + Job())

    var index = 0

    var channel: VPNDataTransV2Channel? = null

    var selectionKey: SelectionKey? = null
    var socketChannel: SocketChannel? = null
    var onClosed: ((RemoteServer?) -> Unit)? = null
    var label = ""
    var token = ""
    var closeSent: Boolean = false
    var closed: Boolean = false
    var active: Boolean = false
    var remoteSign: ByteArray = ByteUtils.randomBytes(8)
    @Volatile
    var bound: Boolean = false
    /**
     * Starts at 1 and is shared by all three encodings, so every frame, whatever its type, takes
     * the next number.
     */
    var sequence = 1L

    init {
        remoteSign = ByteUtils.randomBytes(8)
    }

    fun bindChannel(vpnChannel: VPNDataTransV2Channel, client: SocketChannel) {
        this.channel = vpnChannel
        this@RemoteServer.socketChannel = client

        this.channel!!.remoteServers
            .put(Build.VERSION.SDK_INT.let {
                if (it >= Build.VERSION_CODES.O) {
                    Base64.getEncoder().encodeToString(remoteSign)
                } else {
                    android.util.Base64.encodeToString(
                        remoteSign,
                        android.util.Base64.DEFAULT
                    )
                }
            }, this@RemoteServer)
        // The hook calls onRemoteServerClosed and then clears itself, so the channel is notified
        // only once.
        onClosed = {
            vpnChannel.onRemoteServerClosed(it!!)
            it.onClosed = null
        }
    }

    /**
     * Layout: byte 0 is the type code, bytes 1 to 8 remoteSign, bytes 9 to 16 the sequence, and
     * the payload starts at byte 17. A 10-byte payload gives a 27-byte frame; encodeType2 and
     * encodeType1 differ only in the type code.
     */
    fun encodeType3(byteArray: ByteArray): ByteArray {
        val command: ByteArray =
            ByteArray(((1 + 8 + 8 + byteArray.size)))
        //协议类型
        command[0] = CMD_TYPE.CMD_COMMU_SIGN.code
        //随机签名 8位
        System.arraycopy(remoteSign, 0, command, 1, 8)
        //序列号
        System.arraycopy(ByteUtils.longToBytes(sequence), 0, command, 9, 8)
        //数据
        System.arraycopy(byteArray, 0, command, 17, byteArray.size)

        sequence += 1
        return command
    }

    fun encodeType2(byteArray: ByteArray): ByteArray {
        val command: ByteArray =
            ByteArray(((1 + 8 + 8 + byteArray.size)))
        //协议类型
        command[0] = CMD_TYPE.CMD_CREATE_SIGN.code
        //随机签名 8位
        System.arraycopy(remoteSign, 0, command, 1, 8)
        //序列号
        System.arraycopy(ByteUtils.longToBytes(sequence), 0, command, 9, 8)
        //数据
        System.arraycopy(byteArray, 0, command, 17, byteArray.size)

        sequence += 1
        return command
    }

    fun encodeType1(byteArray: ByteArray): ByteArray {
        val command: ByteArray =
            ByteArray(((1 + 8 + 8 + byteArray.size)))
        //协议类型
        command[0] = CMD_TYPE.CMD_REMOTE_SIGN.code
        //随机签名 8位
        System.arraycopy(remoteSign, 0, command, 1, 8)
        //序列号
        System.arraycopy(ByteUtils.longToBytes(sequence), 0, command, 9, 8)
        //数据
        System.arraycopy(byteArray, 0, command, 17, byteArray.size)

        sequence += 1
        return command
    }

    fun onIdle() {}

    fun close() {
        active = false
        // active is cleared on every call, but the teardown below runs only once.
        if (closed) return
        closed = true
        onClosed?.invoke(this)
        selectionKey?.cancel()
        selectionKey = null
        try {
            socketChannel?.close()
            if (!closeSent) {
                // Unless closeSent was set, closing sends a type-1 frame filled with bytes from
                // channel.randomBytes; failures here are only logged.
                channel?.send(encodeType1(channel!!.randomBytes(100, 200)), null)
            }
        } catch (e: CancellationException) {
            DebugLog.instance.logDebug("Cancel:" + e.message)
        } catch (e: Exception) {
            DebugLog.instance.logDebug("Cancel:" + e.message)
        }
    }

    fun cancelScope() {
        coroutineContext.cancel()
    }
}
