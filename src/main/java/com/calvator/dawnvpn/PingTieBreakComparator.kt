/*
 * Wraps a base comparator and, when it reports a tie, orders by pings ascending.
 */
package com.calvator.dawnvpn

import kotlin.comparisons.compareValues

class PingTieBreakComparator(
    private val base: Comparator<ProxyServerInfo>
) : Comparator<ProxyServerInfo> {
    override fun compare(o1: ProxyServerInfo, o2: ProxyServerInfo): Int {
        val compare = base.compare(o1, o2)
        if (compare != 0) {
            return compare
        }
        // This is reached only on a base tie, e.g. equal pingFals with pings 120 and 300 puts the
        // 120 server first.
        return compareValues(o1.pings, o2.pings)
    }
}
