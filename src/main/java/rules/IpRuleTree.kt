package rules

import java.net.InetAddress

/**
 * Country lookup by address: the most specific rule covering the address wins. An address no rule
 * covers gets UNKNOWN, whose country "" equals no country code.
 */
class IpRuleTree {
    private val rules = ArrayList<Pair<IpRule, Int>>()

    @Synchronized
    fun add(rule: IpRule, prefixSize: Int) {
        rules.add(rule to prefixSize)
    }

    /**
     * ip must be an address literal; no name is resolved.
     */
    @Synchronized
    fun lookup(ip: String): IpRule {
        val address = InetAddress.getByName(ip)
        return rules.filter { it.first.matches(address) }.maxByOrNull { it.second }?.first ?: UNKNOWN
    }

    companion object {
        val UNKNOWN = object : IpRule {
            override val country: String? = ""
            override fun matches(address: InetAddress) = false
        }
    }
}
