/*
 * Keeps one JSON snapshot of VPN state in noBackupFilesDir, shared by all of the app's processes.
 * updateState merges new fields with the stored snapshot while holding an in-process monitor and a
 * file lock, writes the result through a temp file, then broadcasts it to the app's own package.
 * readState returns the snapshot corrected against the live OS network list. The connectivity and
 * process helpers feed those checks, and the kill-switch policy is kept separately in
 * device-protected preferences so it can be read before unlock.
 */
package com.altano.vpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.File
import java.io.RandomAccessFile

import org.json.JSONObject

/**
 * VpnIpcStore — общее хранилище состояния VPN для межпроцессного обмена.
 *
 * Особенности:
 *  - хранилище на noBackupFilesDir с JSON + FileLock для cross-process транзакций;
 *  - атомарная запись через временный rename;
 *  - broadcast через Intent.setPackage(applicationId) + permission guard
 *    для push-уведомлений UI;
 *  - вспомогательные методы определения активного OS VPN transport и
 *    RunningAppProcesses/ActivityManager health-check.
 */
object VpnIpcStore {

    // ── Состояния ──────────────────────────────────────────────────────────
    const val STATE_DISCONNECTED = 0
    const val STATE_RUNNING      = 1
    /**
     * updateState derives killSwitchActive from this value: it is true only when state is 2 and
     * the tunnel descriptor is valid.
     */
    const val STATE_KILLSWITCH   = 2
    const val STATE_STARTING     = 3
    const val STATE_ERROR        = -1
    const val STATE_REVOKED      = -2

    const val ACTION_STATE_CHANGED = "com.altano.vpn.ACTION_VPN_STATE_CHANGED"
    /**
     * sendBroadcast with this permission delivers only to receivers that hold it.
     */
    const val PERM_INTERNAL_IPC    = "com.altano.vpn.permission.INTERNAL_IPC"

    private const val PREFS_SETTINGS = "vinivpn_guard_prefs"

    /**
     * A FileLock is held per process, so a second lock attempt from another thread of the same
     * process would throw instead of waiting. This monitor makes such threads wait their turn
     * first.
     */
    private val inProcessMutex = Any()

    fun updateState(
        ctx: Context,
        reqId: Long? = null,
        state: Int,
        mode: String,
        protocol: String? = "",
        tunFdValid: Boolean,
        killSwitchActive: Boolean = state == STATE_KILLSWITCH && tunFdValid,
        vpnRevoked: Boolean = false,
        error: String? = ""
    ): JSONObject {
        val updated = synchronized(inProcessMutex) {
            val dir = ctx.noBackupFilesDir
            val lockFile = File(dir, "vpn_ipc.lock")
            val stateFile = File(dir, "vpn_ipc_state_v4.json")
            val tmpFile = File(dir, "vpn_ipc_state_v4.json.tmp")

            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                channel.lock().use {
                    val current = readUnlocked(stateFile)
                    // A null reqId keeps the stored one; an empty or unreadable file gives 0.
                    val resolvedReqId = reqId ?: current.optLong("reqId", 0L)
                    val obj = JSONObject().apply {
                        put("reqId", resolvedReqId)
                        put("state", state)
                        put("mode", mode)
                        // An empty protocol keeps the stored value, so callers can change the
                        // state without repeating the protocol.
                        put("protocol", if (!protocol.isNullOrEmpty()) protocol else current.optString("protocol", ""))
                        put("tunFdValid", tunFdValid)
                        put("killSwitchActive", killSwitchActive)
                        put("vpnRevoked", vpnRevoked)
                        // osVpnActive is always sampled from the system at write time, whatever
                        // the caller passes.
                        put("osVpnActive", hasActiveOsVpnTransport(ctx))
                        put("error", error ?: "")
                        put("updatedAtMs", System.currentTimeMillis())
                    }
                    // Readers under the same lock see either the old file or the new complete
                    // file. If the rename fails, the state file is overwritten in place and the
                    // temp file is removed.
                    tmpFile.writeText(obj.toString(), Charsets.UTF_8)
                    if (!tmpFile.renameTo(stateFile)) {
                        stateFile.writeText(obj.toString(), Charsets.UTF_8)
                        tmpFile.delete()
                    }
                    obj
                }
            }
        }

        // The broadcast is sent after both locks are released and goes only to this package.
        val intent = Intent(ACTION_STATE_CHANGED).apply {
            setPackage(ctx.packageName)
            putExtra("state_json", updated.toString())
        }
        ctx.sendBroadcast(intent, PERM_INTERNAL_IPC)

        return updated
    }

    fun readState(ctx: Context): JSONObject = synchronized(inProcessMutex) {
        val dir = ctx.noBackupFilesDir
        val lockFile = File(dir, "vpn_ipc.lock")
        val stateFile = File(dir, "vpn_ipc_state_v4.json")

        // A missing file returns the defaults without taking the lock.
        if (!stateFile.exists()) return defaultState(ctx)

        try {
            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                channel.lock().use {
                    val obj = readUnlocked(stateFile)
                    val osActive = hasActiveOsVpnTransport(ctx)
                    obj.put("osVpnActive", osActive)
                    
                    // Доверяем OS как единственному источнику истины для перехода в DISCONNECTED.
                    if (obj.optInt("state", STATE_DISCONNECTED) == STATE_RUNNING && !osActive) {
                        // Example: a stored state of 1 with no VPN network present is reported as
                        // 0 with tunFdValid false. The correction exists only in the returned
                        // object and is not written back.
                        obj.put("state", STATE_DISCONNECTED)
                        obj.put("tunFdValid", false)
                    }
                    
                    obj
                }
            }
        } catch (_: Throwable) {
            // Any failure, such as the lock or the file being unavailable, yields the default
            // snapshot.
            defaultState(ctx)
        }
    }

    /**
     * The caller must hold the lock. A missing or malformed file gives an empty object, so every
     * opt* read falls back to its default.
     */
    private fun readUnlocked(file: File): JSONObject {
        if (!file.exists()) return JSONObject()
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (_: Throwable) {
            JSONObject()
        }
    }

    private fun defaultState(ctx: Context) = JSONObject().apply {
        put("reqId", 0L)
        put("state", STATE_DISCONNECTED)
        put("mode", "")
        put("protocol", "")
        put("tunFdValid", false)
        put("killSwitchActive", false)
        put("vpnRevoked", false)
        // Even the default snapshot reports the live VPN transport.
        put("osVpnActive", hasActiveOsVpnTransport(ctx))
        put("error", "")
        put("updatedAtMs", 0L)
    }

    @Suppress("DEPRECATION")
    fun findActiveVpnNetwork(ctx: Context): Network? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // Returns the first network that has the VPN transport, in whatever order allNetworks
        // lists them, and null when there is no connectivity service.
        return cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    @Suppress("DEPRECATION")
    fun hasActiveOsVpnTransport(ctx: Context): Boolean = findActiveVpnNetwork(ctx) != null

    @Suppress("DEPRECATION")
    fun isChildProcessAlive(ctx: Context, suffix: String): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Names are compared exactly, so a suffix such as ":ks" matches only the process named
        // with the package name plus ":ks". A null process list counts as not alive.
        val processName = "${ctx.packageName}$suffix"
        return am.runningAppProcesses
            ?.any { it.processName == processName }
            ?: false
    }

    fun savePersistentKillSwitchPolicy(ctx: Context, enabled: Boolean, splitMode: String, apps: List<String>) {
        val dpsCtx = ctx.createDeviceProtectedStorageContext()
        // apply() writes asynchronously, and the app list is stored as a set, which drops
        // duplicates and order.
        dpsCtx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE).edit()
            .putBoolean("always_on_kill_switch", enabled)
            .putString("split_mode", splitMode)
            .putStringSet("vpn_apps", apps.toSet())
            .apply()
    }

    fun loadPersistentKillSwitchPolicy(ctx: Context): Triple<Boolean, String, List<String>> {
        val dpsCtx = ctx.createDeviceProtectedStorageContext()
        val prefs = dpsCtx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE)
        // When nothing was saved, the defaults are disabled, split mode "all" and no apps. The app
        // list comes back in set order, not in the order it was saved.
        return Triple(
            prefs.getBoolean("always_on_kill_switch", false),
            prefs.getString("split_mode", "all") ?: "all",
            prefs.getStringSet("vpn_apps", emptySet())?.toList() ?: emptyList()
        )
    }
}
