/*
 * Drives the tunnel engines end to end through DartSide's method-channel calls, on a Robolectric
 * host where AndroidHost runs the app's services and hands out TUNs. Each test starts an engine,
 * reads the snapshot from getVpnState, probes or reads the debug dump, and then stops. The
 * WireGuard tests run against a VpnServerStandIn, or against a free port where no server listens.
 * The states checked are 1 after a start, 2 while the kill switch is held, 0 after a full stop and
 * -1 after a failed start.
 */
package com.altano.vpn

import android.content.Intent
import com.altano.vpn.host.AndroidHost
import com.altano.vpn.host.DartSide
import com.altano.vpn.host.VpnServerStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ConnectException
import java.net.DatagramSocket
import java.net.Socket
import java.util.Base64
import kotlin.random.Random

/** The engines started, probed and stopped over the method channel. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * Runs after every test, failing ones included, so that a service or open TUN left by one test
     * cannot make vpnUp true in the next.
     */
    @After
    fun tearDown() = AndroidHost.reset()

    /**
     * Encodes 32 random bytes in standard Base64, so each call gives a fresh, well-formed key; no
     * test depends on its value.
     */
    private fun key() = Base64.getEncoder().encodeToString(Random.nextBytes(32))

    /**
     * Builds the startWireGuard arguments; extra is added last with map plus, so any key in extra
     * replaces the default of the same name.
     */
    private fun wireGuard(endpoint: String, extra: Map<String, Any> = emptyMap()) = mapOf(
        "privateKey" to key(), "publicKey" to key(), "endpoint" to endpoint,
        "allowedIp" to "10.8.0.2/32", "mtu" to 1280, "dns" to "1.1.1.1", "splitMode" to "all",
    ) + extra

    /**
     * Takes only the numeric state out of the getVpnState map; a missing key gives null, which
     * fails an assertEquals against a number.
     */
    private fun state(dart: DartSide) = (dart.call("getVpnState").value as Map<*, *>)["state"]

    /**
     * Binding UDP port 0 lets the OS pick a free port, which is released on close; nothing listens
     * there, so a handshake sent to it gets no answer.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    @Test
    fun wireGuardReachesState1AndProbesTrueFromTheServerHandshake() {
        // With port 0 the server picks its own port, and endpoint carries the host:port it chose;
        // use closes the server even when an assertion fails.
        VpnServerStandIn(0).use { server ->
            val dart = DartSide(consentGiven = true)
            assertEquals(true, dart.call("startWireGuard", wireGuard(server.endpoint)).value)
            assertEquals(1, state(dart))
            // The probe is true here because the server answers the handshake; the test without a
            // server shows the false case.
            assertEquals(true, dart.call("probeTunnel").value)
            // The start's events lead up to state 1.
            assertTrue(dart.events.any { (it as Map<*, *>)["state"] == 1 && it["mode"] == "wg" })
            // A stop must return true, drop the state to 0 and close the TUN, because vpnUp counts
            // any TUN whose descriptor is still valid.
            assertEquals(true, dart.call("stopTunnel").value)
            assertEquals(0, state(dart))
            assertFalse(AndroidHost.vpnUp())
        }
    }

    @Test
    fun wireGuardWithoutServerStartsButProbesFalse() {
        val dart = DartSide(consentGiven = true)
        // The start succeeds without a reachable peer; only the probe finds that no handshake came
        // back.
        assertEquals(true, dart.call("startWireGuard", wireGuard("127.0.0.1:${freePort()}")).value)
        // probeTunnelDetailed answers with a map holding ok and error, not the bare Boolean that
        // probeTunnel gives.
        val probe = dart.call("probeTunnelDetailed").value as Map<*, *>
        assertEquals(false, probe["ok"])
        assertTrue(probe["error"].toString().isNotEmpty())
    }

    @Test
    fun uapiTextCarriesAmneziaFieldsAndMasksThePrivateKey() {
        VpnServerStandIn(0).use { server ->
            val dart = DartSide(consentGiven = true)
            // The extras test trimming and null handling: " 7 " is expected as jc=7, and the text
            // "null" for i1 counts as absent, so no i1 line is written.
            val args = wireGuard(server.endpoint, mapOf("jc" to " 7 ", "s3" to "12", "i1" to "null"))
            assertEquals(true, dart.call("startWireGuard", args).value)
            val log = (dart.call("getNativeDebugDump").value as Map<*, *>)["awgLog"].toString()
            val lines = log.lines()
            // The private key itself never reaches the log; its line holds only the mask token.
            assertTrue("private_key=[MASKED_64_HEX]" in lines)
            // jmin is not in the arguments yet appears as 40, so the writer fills in defaults for
            // the fields it is not given.
            assertTrue("jc=7" in lines && "jmin=40" in lines && "s3=12" in lines)
            assertFalse(lines.any { it.startsWith("i1=") })
            // public_key is written as the lowercase hex of the Base64 key, the same conversion
            // that b64ToHex performs.
            val pubHex = b64ToHex(args["publicKey"] as String)
            assertTrue("public_key=$pubHex" in lines && "endpoint=${server.endpoint}" in lines)
            // With splitMode "all" only the IPv4 default route is listed, not the IPv6 one.
            assertTrue("allowed_ip=0.0.0.0/0" in lines && "allowed_ip=::/0" !in lines)

            dart.call("stopTunnel")
            // prepareXrayAdminLog empties the admin logs, as the failed-start test checks, so the
            // second dump shows only the plain start.
            dart.call("prepareXrayAdminLog")
            // isAmnezia false turns the extra fields off even though jc and s3 are still in the
            // arguments.
            assertEquals(true, dart.call("startWireGuard", args + ("isAmnezia" to false)).value)
            val plain = (dart.call("getNativeDebugDump").value as Map<*, *>)["awgLog"].toString().lines()
            assertFalse(plain.any { it.startsWith("jc=") || it.startsWith("h1=") })
        }
    }

    @Test
    fun xrayReachesState1WithTheTunWorkerAndStopClosesEverything() {
        // Two inbounds, SOCKS on 10808 and HTTP on 10809; the start waits for both, as the reset
        // test shows by leaving 10809 out.
        val config = """{"inbounds":[{"port":10808,"protocol":"socks"},{"port":10809,"protocol":"http"}],"outbounds":[{"protocol":"freedom"}]}"""
        val dart = DartSide(consentGiven = true)
        assertEquals(true, dart.call("startXray", mapOf("configJson" to config, "protocol" to "vless", "dns" to "1.1.1.1")).value)
        assertEquals(1, state(dart))
        // An Xray start also brings up TunWorkerService beside XrayVpnService.
        assertNotNull(AndroidHost.running(TunWorkerService::class.java))
        // The connection proves that the SOCKS inbound is listening; a ConnectException here fails
        // the test.
        Socket("127.0.0.1", 10808).close()

        // No internet here: the verifier's check through the engine fails and says why.
        val probe = dart.call("probeTunnelDetailed").value as Map<*, *>
        assertEquals(false, probe["ok"])
        assertTrue(probe["error"].toString().isNotEmpty())

        assertEquals(true, dart.call("stopTunnel").value)
        // The worker stops asynchronously, so the looper is pumped for up to 2 seconds first; the
        // result is not asserted, and the null checks below do that.
        AndroidHost.waitFor(2000) { AndroidHost.running(TunWorkerService::class.java) == null }
        assertNull(AndroidHost.running(XrayVpnService::class.java))
        assertNull(AndroidHost.running(TunWorkerService::class.java))
        // After the stop nothing listens on 10808, so a new connection is refused.
        assertTrue(runCatching { Socket("127.0.0.1", 10808).close() }.exceptionOrNull() is ConnectException)
        assertEquals(0, state(dart))
    }

    @Test
    fun xrayResetDuringAStartIsNotUndoneByTheStart() {
        val dart = DartSide(consentGiven = true)
        val app = dart.activity.applicationContext
        // Builds the raw service Intent and skips the method channel; every request carries req_id
        // 5.
        fun xray(action: String) = Intent(app, XrayVpnService::class.java).setAction(action).putExtra("req_id", 5L)
        // No HTTP inbound on 10809: the start waits out its whole port check.
        val config = """{"inbounds":[{"port":10808,"protocol":"socks"}]}"""
        // Sending straight to the service lets the test fix the order of the first start, the
        // second start and the reset.
        app.startService(xray(XrayVpnService.ACTION_START).putExtra("args_json", JSONObject().put("configJson", config).toString()))
        val log = File(app.noBackupFilesDir, "xray_service.log")
        // The log line shows the first start has finished its TUN setup and entered the port wait;
        // without this wait the reset could arrive before the start begins.
        assertTrue(AndroidHost.waitFor(5000) { log.exists() && "startTun OK" in log.readText() })
        // A second start, with both inbounds, is queued behind the first when the reset comes.
        val full = """{"inbounds":[{"port":10808,"protocol":"socks"},{"port":10809,"protocol":"http"}]}"""
        app.startService(xray(XrayVpnService.ACTION_START).putExtra("args_json", JSONObject().put("configJson", full).toString()))
        // The reset is sent while the first start is still waiting and the second is queued behind
        // it.
        app.startService(xray(XrayVpnService.ACTION_FORCE_RESET))
        // The starts run out after the reset: the reset's state stays.
        dart.idle(3000)
        // The snapshot keeps the reset's error, so neither start overwrote it when it finished.
        assertEquals("reset_clean", (dart.call("getVpnState").value as Map<*, *>)["error"])
        assertFalse(dart.events.any { (it as Map<*, *>)["state"] == 1 })
        assertFalse(AndroidHost.vpnUp())
    }

    @Test
    fun stopTunnelDetailedKeepsTheKillSwitchOnlyWhenAsked() {
        VpnServerStandIn(0).use { server ->
            val dart = DartSide(consentGiven = true)
            assertEquals(true, dart.call("startWireGuard", wireGuard(server.endpoint)).value)
            // keepKillSwitch true stops the engine but keeps a TUN held, so the state becomes 2,
            // not 0.
            val kept = dart.call("stopTunnelDetailed", mapOf("keepKillSwitch" to true)).value as Map<*, *>
            assertEquals(true, kept["ok"])
            assertEquals(true, kept["killSwitchHeld"])
            assertEquals(2, state(dart))
            // An empty map leaves keepKillSwitch unset, which counts as false, so the held kill
            // switch is released as well.
            val full = dart.call("stopTunnelDetailed", emptyMap<String, Any>()).value as Map<*, *>
            assertEquals(true, full["ok"])
            assertEquals(false, full["osVpnActive"])
            assertEquals(0, state(dart))
        }
    }

    @Test
    fun failedStartLeavesItsErrorInTheDiagnostics() {
        val dart = DartSide(consentGiven = true)
        // An empty endpoint makes the start fail at once and return false.
        assertEquals(false, dart.call("startWireGuard", wireGuard("")).value)
        val error = dart.call("getLastEngineError").value.toString()
        assertTrue(error.isNotEmpty())
        val dump = dart.call("getNativeDebugDump").value as Map<*, *>
        assertTrue(dump["awgLog"].toString().contains("[AWG-FAIL]"))
        // ipcState is the stored snapshot as JSON text, with state -1 for the failure.
        assertTrue(dump["ipcState"].toString().contains("\"state\":-1"))
        // prepareXrayAdminLog returns the path of the Xray admin log after emptying it;
        // awg_admin.log in the same folder is emptied too.
        val log = java.io.File(dart.call("prepareXrayAdminLog").value.toString())
        assertTrue(log.exists() && log.length() == 0L)
        assertEquals(0L, java.io.File(log.parentFile, "awg_admin.log").length())
    }
}
