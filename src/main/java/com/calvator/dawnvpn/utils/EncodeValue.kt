package com.calvator.dawnvpn.utils

// CONTRACT SKELETON (owner: engine): encodes IV / packet head / UDP head for the profile files; bg.VpnService decodes.
fun encodeValue(value: String): String = TODO("engine")
