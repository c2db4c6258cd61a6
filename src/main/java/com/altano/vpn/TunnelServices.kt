/*
 * Helpers for reading tunnel settings: lenient JSON string and array readers, a Base64-to-hex
 * converter and an endpoint resolver that prefers IPv4.
 */
package com.altano.vpn

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale

/**
 * Missing keys, JSON null, blank values and the literal text "null" all yield def; other values
 * come back trimmed.
 */
internal fun cleanStr(j: JSONObject, key: String, def: String = ""): String {
    if (j.isNull(key)) return def
    val v = j.optString(key, def).trim()
    return if (v.isEmpty() || v == "null") def else v
}

/**
 * A null array gives an empty list; items are trimmed and blank or "null" entries dropped, order
 * kept.
 */
internal fun parseApps(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    return (0 until arr.length())
        .map { arr.optString(it).trim() }
        .filter { it.isNotEmpty() && it != "null" }
}

/**
 * Each byte becomes two lowercase hex digits, so "AQI=" decodes to bytes 1, 2 and returns "0102";
 * undecodable input returns an empty string.
 */
internal fun b64ToHex(b64: String): String =
    try {
        Base64.decode(b64.trim(), Base64.DEFAULT)
            .joinToString("") { b -> "%02x".format(Locale.US, b.toInt() and 0xFF) }
    } catch (_: Exception) {
        ""
    }

/**
 * Splits at the last colon, strips IPv6 brackets and returns the first IPv4 result, or else the
 * first address, with the port text kept. No colon, or one at index 0, returns ep unchanged;
 * failed lookups throw.
 */
@Throws(UnknownHostException::class)
internal fun resolveEndpointIpv4(ep: String): String {
    val colonIdx = ep.lastIndexOf(':')
    if (colonIdx <= 0) return ep
    val host = ep.substring(0, colonIdx).trim().removePrefix("[").removeSuffix("]")
    val port = ep.substring(colonIdx + 1).trim()
    val all = InetAddress.getAllByName(host)
    val v4 = all.firstOrNull { it.address.size == 4 } ?: all.first()
    return "${v4.hostAddress}:$port"
}
