/*
 * Caches a Boolean per IP address string in a concurrent map, keeping the first value stored for
 * each address.
 */
package proxy

import java.util.concurrent.ConcurrentHashMap

class IpRouteCache {
    private val ipCache: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    fun cacheIp(ipAddress: String, value: Boolean) {
        if (!hasIp(ipAddress)) {

            ipCache[ipAddress] = value
        }
    }
    fun hasIp(ipAddress: String): Boolean {
        return ipCache.containsKey(ipAddress)
    }
    /**
     * Returns null for addresses never cached.
     */
    fun getCachedValue(ipAddress: String): Boolean? {
        return if (hasIp(ipAddress)) ipCache[ipAddress] else null
    }
}
