/*
 * Mutable holder pairing a local port with a server address and port.
 */
package com.calvator.dawnvpn.database

data class NetworkConfig(
    var localPort: Int = 0,
    var serverPort: Int = 0,
    var serverIp: String = ""
)
