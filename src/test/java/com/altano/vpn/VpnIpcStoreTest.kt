/*
 * Tests VpnIpcStore against the application context. updateState merges each write into the stored
 * JSON snapshot. readState checks a stored running state against the system's networks and falls
 * back to defaults when the file is missing or broken. The persistent kill-switch policy is saved
 * and loaded back with its defaults.
 */
package com.altano.vpn

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** VpnIpcStore: the shared state snapshot and the persistent kill-switch policy. */
@RunWith(RobolectricTestRunner::class)
class VpnIpcStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun updateStateMergesIntoTheStoredSnapshot() {
        VpnIpcStore.updateState(ctx, 7L, VpnIpcStore.STATE_STARTING, "xray", "vless", false)
        // A null reqId or protocol keeps the stored value, so 7 and vless survive, and error =
        // null is stored as an empty string.
        val merged = VpnIpcStore.updateState(ctx, null, VpnIpcStore.STATE_KILLSWITCH, "killswitch", null, true, error = null)
        assertEquals(7L, merged.getLong("reqId"))
        assertEquals("vless", merged.getString("protocol"))
        assertTrue(merged.getBoolean("killSwitchActive"))
        assertEquals("", merged.getString("error"))
        // Each write replaces killSwitchActive, here with false.
        assertFalse(VpnIpcStore.updateState(ctx, null, VpnIpcStore.STATE_KILLSWITCH, "killswitch", "", false).getBoolean("killSwitchActive"))
        assertEquals(VpnIpcStore.STATE_KILLSWITCH, VpnIpcStore.readState(ctx).getInt("state"))

        // A stored "running" with no VPN network on the system reads as disconnected.
        VpnIpcStore.updateState(ctx, null, VpnIpcStore.STATE_RUNNING, "wg", "", true)
        val read = VpnIpcStore.readState(ctx)
        // The snapshot says running, but no TUN is open, so the host reports no VPN network and
        // readState gives disconnected with tunFdValid false.
        assertEquals(VpnIpcStore.STATE_DISCONNECTED, read.getInt("state"))
        assertFalse(read.getBoolean("tunFdValid"))
    }

    @Test
    fun readStateOfAMissingOrBrokenFileFallsBackToDefaults() {
        val missing = VpnIpcStore.readState(ctx)
        assertEquals(0, missing.getInt("state"))
        assertEquals(0L, missing.getLong("reqId"))
        // Writes non-JSON into the file the store reads, to test the fallback.
        File(ctx.noBackupFilesDir, "vpn_ipc_state_v4.json").writeText("{not json")
        val broken = VpnIpcStore.readState(ctx)
        // optInt and optString are used because the fallback for a broken file is not checked to
        // hold every key.
        assertEquals(0, broken.optInt("state", 0))
        assertEquals("", broken.optString("mode"))
        // A write over a broken file starts from an empty snapshot.
        assertEquals(0L, VpnIpcStore.updateState(ctx, null, 0, "", "", false).getLong("reqId"))
    }

    @Test
    fun persistentKillSwitchPolicyRoundTripsWithDefaults() {
        assertEquals(Triple(false, "all", emptyList<String>()), VpnIpcStore.loadPersistentKillSwitchPolicy(ctx))
        // A duplicate app name is dropped; the checks cover only the set of names and the count,
        // not their order.
        VpnIpcStore.savePersistentKillSwitchPolicy(ctx, true, "except_selected", listOf("a", "b", "a"))
        val (enabled, mode, apps) = VpnIpcStore.loadPersistentKillSwitchPolicy(ctx)
        assertTrue(enabled)
        assertEquals("except_selected", mode)
        assertEquals(setOf("a", "b"), apps.toSet())
        assertEquals(2, apps.size)
    }
}
