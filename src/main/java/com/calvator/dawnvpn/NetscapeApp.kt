/*
 * Entry activity; NetToolsIn routes it to MainActivity, then finishes.
 */
package com.calvator.dawnvpn

class NetscapeApp : NetToolsIn()
