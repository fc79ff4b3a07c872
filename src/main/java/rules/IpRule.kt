package rules

import java.net.InetAddress

/**
 * An address rule: which addresses it covers and, where known, the country they belong to.
 */
interface IpRule {
    val country: String?

    fun matches(address: InetAddress): Boolean
}
