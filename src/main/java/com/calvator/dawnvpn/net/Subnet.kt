package com.calvator.dawnvpn.net

import java.net.InetAddress
import org.apache.commons.validator.routines.InetAddressValidator
import rules.IpRule

/**
 * An address block such as 1.0.8.0/21. country is set by whoever knows it (for example the country
 * list the block came from).
 */
class Subnet(val address: InetAddress, val prefixSize: Int) : IpRule {
    override var country: String? = null

    companion object {
        /**
         * "1.0.8.0/21" or a bare address (a block of one). Blank or malformed text gives null; no
         * name is resolved.
         */
        fun fromString(value: String): Subnet? {
            val parts = value.trim().split('/', limit = 2)
            if (!InetAddressValidator.getInstance().isValid(parts[0])) return null
            val address = InetAddress.getByName(parts[0])
            val maxPrefix = address.address.size * 8
            val prefix = if (parts.size == 2) parts[1].trim().toIntOrNull() ?: return null else maxPrefix
            return if (prefix in 0..maxPrefix) Subnet(address, prefix) else null
        }
    }

    override fun matches(address: InetAddress): Boolean {
        val block = this.address.address
        val other = address.address
        if (block.size != other.size) return false
        var bits = prefixSize
        var i = 0
        while (bits >= 8) {
            if (block[i] != other[i]) return false
            i++
            bits -= 8
        }
        if (bits == 0) return true
        val mask = (0xFF shl (8 - bits)) and 0xFF
        return (block[i].toInt() and mask) == (other[i].toInt() and mask)
    }

    override fun toString(): String = "${address.hostAddress}/$prefixSize"
}
