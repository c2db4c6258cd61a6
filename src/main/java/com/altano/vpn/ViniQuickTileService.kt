/*
 * Quick Settings tile that mirrors whether any system network currently has VPN transport. When
 * tapped, it opens MainActivity with a toggle request rather than switching the tunnel itself.
 * onStartListening refreshes the tile each time it becomes visible, so its state reflects any
 * active VPN, not only this app's. onClick builds the launch intent and starts it, going through
 * the unlock prompt first when the device is locked.
 */
package com.altano.vpn

import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Плитка быстрых настроек (QS).
 * Состояние плитки определяется по наличию VPN-транспорта среди сетей системы.
 */
class ViniQuickTileService : TileService() {

    /**
     * Any exception while querying ConnectivityManager counts as no VPN, so the tile then shows
     * inactive.
     */
    private fun isSystemVpnTransportActive(): Boolean {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            for (n in cm.allNetworks) {
                val nc = cm.getNetworkCapabilities(n) ?: continue
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
            }
            false
        } catch (_: Exception) {
            false
        }
    }

    private fun refreshTile() {
        // qsTile is null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        val vpnActive = isSystemVpnTransportActive()
        tile.label = "ViniLink"
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (vpnActive) "Защищено" else "Выключено"
        }
        tile.state = if (vpnActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        // The action and extra let MainActivity recognize the tap; CLEAR_TOP with SINGLE_TOP
        // reuses an existing MainActivity on top instead of stacking a new one.
        val launch = Intent(this, MainActivity::class.java).apply {
            action = "com.altano.vpn.ACTION_QS_TOGGLE"
            putExtra("qs_toggle", true)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        val go = Runnable {
            // From API 34 the launch goes through an immutable PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces extras of an existing one with the same request code;
            // older versions use the Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(
                    this,
                    701,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(launch)
            }
        }
        // On a locked device the launch waits until the user unlocks.
        if (isLocked) unlockAndRun(go) else go.run()
    }
}
