/*
 * Orders servers by pingFals ascending, so servers with fewer failed pings sort first.
 */
package com.calvator.dawnvpn

import kotlin.comparisons.compareValues

class PingFailComparator : Comparator<ProxyServerInfo> {
    override fun compare(o1: ProxyServerInfo, o2: ProxyServerInfo): Int {
        return compareValues(o1.pingFals, o2.pingFals)
    }
}
