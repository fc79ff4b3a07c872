/*
 * Maps a proxy server entry to its IPv4 address as text.
 */
package com.calvator.dawnvpn

internal object BroadcastIpv4Selector : (ProxyServerInfo) -> CharSequence {
    override fun invoke(it: ProxyServerInfo): CharSequence {
        return it.serverIPV4
    }
}
