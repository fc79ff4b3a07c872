package com.calvator.dawnvpn.net

import java.net.InetAddress
import org.apache.commons.validator.routines.InetAddressValidator

/**
 * Entries in hosts-file form: "address name [name...]", '#' starts a comment. Names match without
 * regard to case.
 */
class HostsFile(input: String = "") {
    private val entries = HashMap<String, MutableSet<InetAddress>>()

    init {
        for (line in input.lineSequence()) {
            val fields = line.substringBefore('#').trim().split(Regex("\\s+"))
            if (fields.size < 2 || !InetAddressValidator.getInstance().isValid(fields[0])) continue
            val address = InetAddress.getByName(fields[0])
            for (name in fields.drop(1)) entries.getOrPut(name.lowercase()) { LinkedHashSet() }.add(address)
        }
    }

    fun lookup(host: String): Collection<InetAddress> = entries[host.lowercase()] ?: emptySet()
}
