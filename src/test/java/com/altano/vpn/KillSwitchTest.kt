/*
 * Tests the kill switch through DartSide. Enabling it holds a TUN in KillSwitchVpnService with a
 * foreground notification and state 2, and disabling it returns the state to 0. A policy saved
 * with setPersistentKillSwitch is restored by a boot broadcast, and a restore without consent
 * raises a notification. The tile text, notifications and foreground state are read from
 * Robolectric shadows.
 */
package com.altano.vpn

import android.app.NotificationManager
import com.altano.vpn.host.AndroidHost
import com.altano.vpn.host.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The kill switch, the tile, the boot receiver and notifications. */
@RunWith(RobolectricTestRunner::class)
class KillSwitchTest {
    @After
    fun tearDown() = AndroidHost.reset()

    private fun snapshot(dart: DartSide) = dart.call("getVpnState").value as Map<*, *>

    /**
     * Pumps the main looper for up to 5 seconds until the stored state equals state; it returns
     * false on timeout, and most callers assert that result.
     */
    private fun waitForState(dart: DartSide, state: Int) = AndroidHost.waitFor(5000) { snapshot(dart)["state"] == state }

    @Test
    fun killSwitchHoldsTheTunUntilDisabledAndEachChangeArrivesAsAnEvent() {
        val dart = DartSide(consentGiven = true)
        val on = dart.call("enableKillSwitchDetailed").value as Map<*, *>
        assertEquals(true, on["ok"])
        assertEquals(true, on["tunFdValid"])
        assertEquals(true, on["osVpnActive"])
        assertEquals(2, snapshot(dart)["state"])
        assertEquals(true, snapshot(dart)["killSwitchActive"])
        val service = AndroidHost.running(KillSwitchVpnService::class.java)!!
        // The service must have posted a foreground notification while it holds the TUN.
        assertTrue(shadowOf(service).lastForegroundNotification != null)

        assertEquals(true, dart.call("disableKillSwitch").value)
        assertTrue(waitForState(dart, 0))
        assertEquals(false, AndroidHost.vpnUp())
        val states = dart.events.map { (it as Map<*, *>)["state"] }
        // The state 2 event must come before the last state 0 event; indexOf gives -1 when no 2
        // was sent, which lies outside the range.
        assertTrue(states.indexOf(2) in 0 until states.lastIndexOf(0))
    }

    @Test
    fun killSwitchWithoutConsentIsRefusedAndABootRestoreAlerts() {
        // Without consent establish returns null, so no TUN can be opened.
        val dart = DartSide()
        assertEquals(false, (dart.call("enableKillSwitchDetailed").value as Map<*, *>)["ok"])
        assertEquals(false, AndroidHost.vpnUp())
        dart.call("setPersistentKillSwitch", mapOf("enabled" to true))
        dart.boot()
        // A restore without consent ends in state -2 with vpnRevoked set, and it posts a
        // notification.
        assertTrue(waitForState(dart, -2))
        assertEquals(true, snapshot(dart)["vpnRevoked"])
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        assertTrue(shadowOf(nm).allNotifications.isNotEmpty())
    }

    @Test
    fun tileShowsActiveOnlyWhileAVpnTunIsUp() {
        val dart = DartSide(consentGiven = true)
        // The tile text is matched with spaces around the word, so " active " cannot match inside
        // " inactive ".
        assertTrue(dart.tile().contains(" inactive "))
        dart.call("enableKillSwitchDetailed")
        assertTrue(dart.tile().contains(" active "))
        dart.call("disableKillSwitch")
        waitForState(dart, 0)
        assertTrue(dart.tile().contains(" inactive "))
    }

    @Test
    fun bootRestoresASavedKillSwitch() {
        val dart = DartSide(consentGiven = true)
        assertEquals(true, dart.call("setPersistentKillSwitch", mapOf("enabled" to true, "splitMode" to "all")).value)
        dart.boot()
        assertTrue(waitForState(dart, 2))
        assertTrue(AndroidHost.vpnUp())
    }

    @Test
    fun bootDoesNothingWhenNoKillSwitchIsSaved() {
        val dart = DartSide(consentGiven = true)
        dart.call("setPersistentKillSwitch", mapOf("enabled" to false))
        dart.boot()
        // A package-replaced broadcast must not start anything either when no kill switch is
        // saved.
        dart.boot(android.content.Intent.ACTION_MY_PACKAGE_REPLACED)
        dart.idle(300)
        assertNull(AndroidHost.running(KillSwitchVpnService::class.java))
        assertEquals(0, snapshot(dart)["state"])
    }
}
