/*
 * Holds a mutable DNS server address taken from the dawnvpn.dnsServer system property, with a
 * fallback.
 */
package proxy

abstract class DnsConfig {
    companion object{
        var dnsServer:String=System.getProperty("dawnvpn.dnsServer", "8.8.8.8")
    }
}
