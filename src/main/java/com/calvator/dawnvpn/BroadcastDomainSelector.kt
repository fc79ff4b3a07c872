/*
 * Maps a proxy server entry to its domain name as text.
 */
package com.calvator.dawnvpn

internal object BroadcastDomainSelector : (ProxyServerInfo) -> CharSequence {
    override fun invoke(it: ProxyServerInfo): CharSequence {
        return it.domainName
    }
}
