package com.calvator.dawnvpn.database

import java.io.Serializable

/**
 * The settings the local DNS server runs with. route is one of "all", "china-list", "gfwlist",
 * "bypass-lan-china", "bypass-china", "custom-rules"; remoteDns is host[:port]; udpdns sends DNS to
 * the proxy as UDP instead of TCP.
 */
class Profile : Serializable {
    var route: String = "all"
    var remoteDns: String = "8.8.8.8:53"
    var udpdns: Boolean = false
}
