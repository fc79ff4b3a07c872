package rules

import java.util.concurrent.ConcurrentHashMap

/**
 * Routes already decided per domain: true = local (direct), false = through the tunnel.
 */
class DomainRouteCache {
    private val routes = ConcurrentHashMap<String, Boolean>()

    fun lookup(domain: String): Boolean? = routes[domain]

    fun remember(domain: String, local: Boolean) {
        routes[domain] = local
    }
}
