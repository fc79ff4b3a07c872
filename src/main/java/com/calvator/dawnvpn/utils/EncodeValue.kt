package com.calvator.dawnvpn.utils

import android.util.Base64

/**
 * The one encoding of IV / packet head / UDP head in the profile files: Base64 of the UTF-8 text,
 * on one line. bg.VpnService reads them back with decodeValue.
 */
fun encodeValue(value: String): String = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

fun decodeValue(value: String): String = String(Base64.decode(value, Base64.NO_WRAP), Charsets.UTF_8)
