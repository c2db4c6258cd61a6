/*
 * Restores the kill switch after a boot or an app update. On any of three system broadcasts it
 * reads the saved kill-switch policy and, if the policy is enabled, starts KillSwitchVpnService
 * with an activate action and the policy packed as JSON.
 */
package com.altano.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONArray
import org.json.JSONObject

/**
 * VpnBootReceiver — слушает события загрузки системы.
 * Если Kill Switch был активен до перезагрузки, автоматически поднимает
 * KillSwitchVpnService на Direct Boot уровне (Device Protected Storage)
 * и восстанавливает блокировку интернета.
 */
class VpnBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action ends the call with nothing done.
        val action = intent?.action ?: return
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            
            // LOCKED_BOOT_COMPLETED arrives before the user unlocks the device, so the policy is
            // read from device-protected storage, which is readable at that point.
            val settings = VpnIpcStore.loadPersistentKillSwitchPolicy(context)
            if (settings.first) {
                // Если Kill Switch был включен до перезагрузки, восстанавливаем блокировку
                val args = JSONObject()
                args.put("splitMode", settings.second)
                args.put("vpnApps", JSONArray(settings.third))
                args.put("reason", "Kill Switch восстановлен после перезагрузки устройства")
                
                val serviceIntent = Intent(context, KillSwitchVpnService::class.java).apply {
                    this.action = KillSwitchVpnService.ACTION_ACTIVATE
                    putExtra("args_json", args.toString())
                }
                
                // From API 26 a background start must go through startForegroundService, and the
                // started service then has to call startForeground shortly after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }
        }
    }
}
