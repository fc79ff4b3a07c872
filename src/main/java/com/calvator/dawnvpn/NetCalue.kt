/*
 * Entry activity; the inherited onCreate opens Calue, matched by class name.
 */
package com.calvator.dawnvpn

class NetCalue : NetToolsIn()
