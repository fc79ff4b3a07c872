/*
 * Carries decoded packet bytes, a success flag, a remote sign and a command type.
 */
package proxy

import com.calvator.dawnvpn.bg.proxyservice.CMD_TYPE

data class UnformatPacketDataResult (val finalData: ByteArray,val success:Boolean,val RemoteSign:String,val  CommandType: CMD_TYPE)
