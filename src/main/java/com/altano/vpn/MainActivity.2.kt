/*
 * Builds a stable device identifier from the Android ID, a MediaDrm device-unique ID and several
 * Build fields, and returns the HMAC-SHA256 of that string as lowercase hex. A source that throws
 * falls back to an empty string, so a result is still returned, built only from the sources that
 * worked.
 */
package com.altano.vpn

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun computePersistentHardwareFingerprint(ctx: Context): String {
    // Null becomes empty, and trim plus lowercase keep case or whitespace differences from
    // changing the hash.
    fun norm(v: String?) = (v ?: "").trim().lowercase()

    val androidId = try {
        norm(Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID))
    } catch (e: Exception) { "" }

    val drmId = try {
        val uuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
        val drm = MediaDrm(uuid)
        try {
            val id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            id.joinToString("") { "%02x".format(it) }
        } finally {
            // Runs in finally, so the MediaDrm object is freed even when reading the property
            // throws.
            try { drm.release() } catch (e: Exception) {}
        }
    } catch (e: Exception) { "" }

    // The seven fields are joined with "|", so an empty field still keeps its position in the
    // string.
    val model = listOf(
        Build.BRAND, Build.MANUFACTURER, Build.DEVICE, Build.HARDWARE,
        Build.MODEL, Build.PRODUCT, Build.BOARD
    ).joinToString("|") { norm(it) }

    val raw = "vinivpn-hw-v2|$drmId|$androidId|$model"
    val mac = Mac.getInstance("HmacSHA256")
    val key = "vinivpn-hw-permanent-salt-v2".toByteArray(Charsets.UTF_8)
    mac.init(SecretKeySpec(key, "HmacSHA256"))
    val out = mac.doFinal(raw.toByteArray(Charsets.UTF_8))
    // The 32-byte MAC gives 64 hex characters.
    return out.joinToString("") { "%02x".format(it) }
}
