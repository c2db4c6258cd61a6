/*
 * Checks MainActivity's answers to method-channel calls made through DartSide: the network type,
 * the installed app list, APK install through a content provider, the hardware fingerprint, the
 * VPN consent dialog and the quick-tile flag. Robolectric shadows set up the package manager, the
 * network capabilities and installer permission, and record the activities the app starts. Each
 * test reads the app's effects from those shadows or from the call's answer.
 */
package com.altano.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import com.altano.vpn.host.AndroidHost
import com.altano.vpn.host.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** MainActivity's answers over the method channel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = AndroidHost.reset()

    @Test
    fun buildsFromThePackagedResourcesAndAnswersTheNetworkType() {
        val dart = DartSide()
        // The activity is built from the packaged resources, so the color resource resolves to its
        // packaged value.
        assertEquals(0xFF0B1E3A.toInt(), dart.activity.getColor(R.color.vini_bg))
        // With no capabilities on the active network the answer is "none"; the wifi answer below
        // needs both the wifi transport and INTERNET.
        assertEquals("none", dart.call("getNetworkType").value)

        val cm = dart.activity.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaches the wifi capabilities to the current active network, which is the one
        // getNetworkType reads.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertEquals("wifi", dart.call("getNetworkType").value)
        assertEquals(true, dart.call("isWifiConnected").value)
    }

    @Test
    fun installedAppsListsOtherLaunchableAppsByLabel() {
        val dart = DartSide()
        fun install(pkg: String, label: String, flags: Int) {
            val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
            shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        }
        // The apps are installed out of order and in mixed case; the expected list is sorted by
        // label without regard to case, so Alpha comes before beta.
        install("org.example.beta", "beta", 0)
        install("org.example.alpha", "Alpha", 0)
        // An app flagged as a system app is left out of the list.
        install("android.hidden", "Hidden", ApplicationInfo.FLAG_SYSTEM)
        val apps = dart.call("getInstalledApps").value as List<*>
        assertEquals(listOf("org.example.alpha", "org.example.beta"), apps.map { (it as Map<*, *>)["packageName"] })
        assertEquals("Alpha", (apps[0] as Map<*, *>)["appName"])
    }

    @Test
    fun installApkChecksTheFileAndHandsItToTheInstallerThroughTheProvider() {
        val dart = DartSide()
        val path = dart.call("getApkUpdateCachePath").value as String
        // Nothing has been written to the cache path yet, so installApk rejects it as
        // FILE_INVALID.
        assertEquals("FILE_INVALID", dart.call("installApk", mapOf("path" to path)).value)
        // Writes one million bytes, a size checked again later through the provider's SIZE column.
        File(path).writeBytes(ByteArray(1_000_000) { it.toByte() })

        // Without install permission the call answers NEED_PERMISSION and opens the settings
        // screen for unknown app sources.
        assertEquals("NEED_PERMISSION", dart.call("installApk", mapOf("path" to path)).value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(dart.activity).nextStartedActivity.action)

        shadowOf(dart.activity.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the installer is opened with a VIEW intent on a content URI
        // that grants read access.
        assertEquals("LAUNCHED", dart.call("installApk", mapOf("path" to path)).value)
        val view = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val resolver = dart.activity.contentResolver
        // The provider serves the file under the APK MIME type, with a fixed display name and the
        // file's real size.
        assertEquals("application/vnd.android.package-archive", resolver.getType(view.data!!))
        resolver.query(view.data!!, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("vinilink-update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(1_000_000L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)))
        }
        resolver.openInputStream(view.data!!)!!.use { assertEquals(1_000_000, it.readBytes().size) }
        // Names that leave the updates folder, or are no APK, are not served.
        assertNull(resolver.query(Uri.parse("content://com.altano.vpn.apkprovider/update/..%2Fx.apk"), null, null, null, null))
        assertNull(resolver.query(Uri.parse("content://com.altano.vpn.apkprovider/update/vinilink-update.txt"), null, null, null, null))
        // A fresh cache path clears the old update.
        dart.call("getApkUpdateCachePath")
        assertFalse(File(path).exists())
    }

    @Test
    fun hardwareFingerprintIsStableAndTheModelIsNamed() {
        val dart = DartSide()
        val first = dart.call("getHardwareFingerprint").value as String
        // The fingerprint is 64 lowercase hex characters, and a second call gives the same value.
        assertTrue(first.matches(Regex("[0-9a-f]{64}")))
        assertEquals(first, dart.call("getHardwareFingerprint").value)
        assertTrue((dart.call("getDeviceModelName").value as String).isNotBlank())
    }

    @Test
    fun prepareVpnAnswersAtOnceWhenConsentIsGiven() {
        assertEquals(true, DartSide(consentGiven = true).call("prepareVpn").value)
    }

    /** Sends prepareVpn, which opens the consent dialog; the returned function reads its answer. */
    private fun openConsentDialog(dart: DartSide): () -> DartSide.Answer? {
        var answer: DartSide.Answer? = null
        dart.send("prepareVpn", null) { answer = it }
        // Runs the main looper briefly so the consent dialog is open before the caller checks it.
        dart.idle(100)
        return { answer }
    }

    @Test
    fun prepareVpnOpensTheDialogIsBusyMeanwhileAndKeepsTheConsent() {
        val dart = DartSide()
        val answer = openConsentDialog(dart)
        assertTrue(dart.dialogOpen())
        // While the dialog is open, a second prepareVpn is refused with an error beginning with
        // BUSY.
        assertTrue(dart.call("prepareVpn").error!!.startsWith("BUSY"))
        assertTrue(dart.consent(true))
        assertEquals(true, answer()!!.value)
        // Consent given in the dialog is kept, so the next call answers true at once.
        assertEquals(true, dart.call("prepareVpn").value)
    }

    @Test
    fun prepareVpnAnswersFalseWhenTheDialogIsDenied() {
        val dart = DartSide()
        val answer = openConsentDialog(dart)
        dart.consent(false)
        assertEquals(false, answer()!!.value)
        assertFalse(dart.dialogOpen())
    }

    @Test
    fun vpnSettingsOpenAndTheTileClickIsConsumedOnce() {
        val dart = DartSide()
        assertEquals(true, dart.call("openSystemVpnSettings").value)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
        assertEquals(false, dart.call("consumeQuickTileToggle").value)
        // A tile click sets a flag that consumeQuickTileToggle reads and clears, so the calls give
        // false, then true, then false.
        dart.tile()
        assertEquals(true, dart.call("consumeQuickTileToggle").value)
        assertEquals(false, dart.call("consumeQuickTileToggle").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method name the activity does not handle gets a notImplemented answer.
        assertTrue(DartSide().call("noSuchMethod").notImplemented)
    }
}
