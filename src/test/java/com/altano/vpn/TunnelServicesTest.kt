/*
 * Unit checks of the top-level helpers: cleanStr and parseApps trim their values and treat blanks,
 * JSON null and the text "null" as missing. b64ToHex gives lowercase hex or an empty string, and
 * resolveEndpointIpv4 resolves the host of host:port and keeps the port.
 */
package com.altano.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.UnknownHostException

/** TunnelServices: the lenient readers, the key converter and the endpoint resolver. */
@RunWith(RobolectricTestRunner::class)
class TunnelServicesTest {
    @Test
    fun cleanStrAndParseAppsDropBlankAndNullValues() {
        val j = JSONObject("""{"a":" x ","b":null,"c":"null","d":"  "}""")
        assertEquals("x", cleanStr(j, "a", "def"))
        assertEquals(listOf("def", "def", "def", "def"), listOf("b", "c", "d", "missing").map { cleanStr(j, it, "def") })
        assertEquals(listOf("one", "two"), parseApps(JSONArray("""[" one ", "", "null", null, "two"]""")))
        assertEquals(emptyList<String>(), parseApps(null))
    }

    @Test
    fun b64ToHexGivesLowercaseHexOrNothing() {
        // The input is trimmed first; AQL/ decodes to the bytes 01, 02 and ff.
        assertEquals("0102ff", b64ToHex(" AQL/ "))
        // Invalid Base64 gives an empty string rather than an exception.
        assertEquals("", b64ToHex("***"))
    }

    @Test
    fun resolveEndpointIpv4ResolvesTheHostAndKeepsThePort() {
        assertEquals("127.0.0.1:51820", resolveEndpointIpv4("localhost:51820"))
        // A bracketed IPv6 literal comes back in its long form without the brackets.
        assertEquals("0:0:0:0:0:0:0:1:9", resolveEndpointIpv4("[::1]:9"))
        // Input without a colon comes back unchanged.
        assertEquals("no-port", resolveEndpointIpv4("no-port"))
        // A host that cannot be resolved throws UnknownHostException.
        assertTrue(runCatching { resolveEndpointIpv4("bad host!:1") }.exceptionOrNull() is UnknownHostException)
    }
}
