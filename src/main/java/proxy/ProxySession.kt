/*
 * Holds one proxied connection: the client channel, a server channel opened non-blocking at
 * construction for serverName resolved through VpnService, the pending first-packet and waiting
 * data, and flags for send and close state.
 */
package proxy

import com.calvator.dawnvpn.bg.VpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class ProxySession(clientSock: SocketChannel, serverName: String,
                   serverPort: Int, proxyFirstPacket: ByteBuffer,firstpack : ByteArray ,tunnelMode :Boolean,waitForSendData: ByteArray
) {

    var serverHostAddress: String?=null
    var serverSocketAddress:InetSocketAddress
    var clientChannel: SocketChannel
    var serverChannel: SocketChannel
    var firstPacket:ByteArray
    var firstPacketSent: Boolean = false
    var tunnelMode:Boolean=false
    var waitingData:ByteArray
    var remoteClosed:Boolean=false
    var resolvedAddress: InetAddress? = null

    init {
        firstPacket=firstpack
        // The server name is resolved once here; serverSocketAddress then pairs that IP string
        // with serverPort.
        resolvedAddress= VpnService.resolveAddress(serverName)
        serverHostAddress = resolvedAddress?.hostAddress
        serverSocketAddress =InetSocketAddress(serverHostAddress,serverPort)
        this.tunnelMode=tunnelMode
        clientChannel =clientSock
        serverChannel = SocketChannel.open()
        waitingData=waitForSendData
        serverChannel.configureBlocking(false) //异步连接
        // Protection is skipped when VpnService.instance is null.
        VpnService.instance?.protect(serverChannel.socket())
    }

}
