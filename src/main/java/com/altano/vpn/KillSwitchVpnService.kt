/*
 * Holds a blocking VPN interface open so that traffic routed into it goes nowhere. onStartCommand
 * hands all work to a single-thread worker, which takes split mode, app list and reason from the
 * intent's JSON or from the persisted policy. activateLockdown then establishes the TUN, waits for
 * the OS to report a VPN transport, and reports success or failure through VpnIpcStore and
 * notifications. The last policy and request id stay in volatile fields, so the network callback
 * can rerun activateLockdown with the same settings. lockdownPfd is the one shared descriptor, and
 * deactivation, revocation and destruction all close it.
 */
package com.altano.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class KillSwitchVpnService : VpnService() {
    companion object {
        private const val TAG = "KillSwitchVpnService"
        const val ACTION_ACTIVATE = "com.altano.vpn.KS_ACTIVATE"
        const val ACTION_DEACTIVATE = "com.altano.vpn.KS_DEACTIVATE"
    }

    /**
     * One thread runs activation, deactivation and network-triggered reactivation in turn, so they
     * never interleave on lockdownPfd.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * These fields are written on the worker thread and read from main-thread callbacks. The last*
     * values are the policy reused when the network callback reactivates the lockdown.
     */
    @Volatile private var lockdownPfd: ParcelFileDescriptor? = null
    @Volatile private var activeReqId: Long = 0L
    @Volatile private var lastSplitMode: String = "all"
    @Volatile private var lastApps: List<String> = emptyList()
    @Volatile private var lastReason: String = "Kill Switch: трафик вне VPN заблокирован"

    /**
     * Kept only so onDestroy can unregister it. It stays null if registration failed.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        registerUnderlyingNetworkMonitor()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null action, as on a sticky restart, is handled like ACTION_ACTIVATE. Unknown actions
        // are ignored.
        when (intent?.action) {
            ACTION_DEACTIVATE -> {
                worker.execute {
                    releaseLockdownTun(updateIpc = true)
                    stopForeground(true)
                    stopSelf()
                }
                // Deactivation is queued on the worker behind any pending activation, and the
                // service asks not to be restarted.
                return START_NOT_STICKY
            }
            ACTION_ACTIVATE, null -> Unit
            else -> return START_STICKY
        }

        val argsJson = intent?.getStringExtra("args_json")
        val reqId = intent?.getLongExtra("req_id", 0L) ?: 0L

        // The foreground notification is posted at once on the calling thread, before the slower
        // activation work waits on the worker queue.
        VpnNotificationHelper.startForegroundCompat(
            this, VpnNotificationHelper.NOTIF_ID_KILLSWITCH,
            "ViniLink · Защита от утечек",
            "Проверка блокирующего интерфейса..."
        )

        worker.execute {
            if (argsJson != null) {
                // Malformed JSON becomes an empty object, so defaults apply: split mode "all", no
                // apps, and the previous reason.
                val obj = try { JSONObject(argsJson) } catch (_: Throwable) { JSONObject() }
                lastSplitMode = obj.optString("splitMode", "all").ifEmpty { "all" }
                lastApps = parseApps(obj.optJSONArray("vpnApps"))
                lastReason = obj.optString("reason", lastReason).ifEmpty { lastReason }
            } else {
                // Without args, as after a sticky restart, the persisted policy decides. If it is
                // inactive, the service stops without creating a TUN.
                val (isActive, mode, apps) = VpnIpcStore.loadPersistentKillSwitchPolicy(this)
                if (!isActive) {
                    stopForeground(true)
                    stopSelf()
                    return@execute
                }
                lastSplitMode = mode
                lastApps = apps
            }

            // A missing req_id stays 0 and is reported to VpnIpcStore as null.
            activeReqId = reqId
            val ok = activateLockdown(activeReqId, lastSplitMode, lastApps, lastReason)
            if (!ok) {
                stopForeground(true)
                stopSelf()
            }
        }

        return START_STICKY
    }

    private fun activateLockdown(
        reqId: Long,
        splitMode: String,
        vpnApps: List<String>,
        reason: String,
    ): Boolean {
        // A non-null intent means VPN consent is missing. This is reported with state -2, while
        // the other failures below use -1.
        val prepIntent = VpnService.prepare(this)
        if (prepIntent != null) {
            val msg = "Kill Switch не активирован: разрешение VPN отозвано в настройках Android"
            Log.e(TAG, msg)
            closePfdQuietly()
            VpnIpcStore.updateState(
                this,
                if (reqId > 0L) reqId else null,
                VpnIpcStore.STATE_REVOKED,
                "killswitch",
                null,
                false,
                false,
                true,
                msg,
            )
            VpnNotificationHelper.postCriticalAlert(
                this,
                "Защита Kill Switch отключена!",
                msg,
            )
            return false
        }

        // establish() may throw or return null. Each case has its own failure path, and every
        // failure closes any current descriptor and returns false.
        val newPfd: ParcelFileDescriptor? = try {
            VpnTunPolicy.configureBuilder(
                Builder(),
                VpnTunPolicy.PolicyConfig(
                    sessionName = "ViniLink",
                    clientIpv4 = "10.255.255.2/32",
                    mtu = 1400,
                    primaryDns = "10.255.255.1",
                    isKillSwitchLockdown = true,
                    splitMode = splitMode,
                    selectedApps = vpnApps,
                    selfPackageName = packageName,
                ),
            ).establish()
        } catch (t: Throwable) {
            val msg = "Ошибка создания TUN Kill Switch: ${t.message}"
            Log.e(TAG, msg, t)
            closePfdQuietly()
            VpnIpcStore.updateState(
                this,
                if (reqId > 0L) reqId else null,
                VpnIpcStore.STATE_ERROR,
                "killswitch",
                null,
                false,
                false,
                false,
                msg,
            )
            VpnNotificationHelper.postCriticalAlert(this, "Ошибка Kill Switch", msg)
            return false
        }

        if (newPfd == null || !newPfd.fileDescriptor.valid()) {
            // A partially created descriptor is closed before the failure is reported.
            newPfd?.let { try { it.close() } catch (_: Throwable) {} }
            val msg = "Builder.establish() вернул null — блокирующий TUN не создан"
            Log.e(TAG, msg)
            closePfdQuietly()
            VpnIpcStore.updateState(
                this,
                if (reqId > 0L) reqId else null,
                VpnIpcStore.STATE_ERROR,
                "killswitch",
                null,
                false,
                false,
                false,
                msg,
            )
            VpnNotificationHelper.postCriticalAlert(this, "Защита не включена", msg)
            return false
        }

        // The new descriptor is published before the old one is closed, so lockdownPfd never
        // points at a descriptor already closed here.
        val old = lockdownPfd
        lockdownPfd = newPfd
        try { old?.close() } catch (_: Throwable) {}
        // Poll until the OS reports an active VPN transport for the new TUN.
        val maxTransportChecks = 12
        var tunConfirmed = false
        var attempt = 0
        // At most 12 checks 100 ms apart, about 1.2 s in total. lockdownPfd is reread each time
        // because other code can null it.
        while (attempt < maxTransportChecks) {
            val pfd = lockdownPfd
            if (pfd != null && pfd.fileDescriptor != null && pfd.fileDescriptor.valid() && VpnIpcStore.hasActiveOsVpnTransport(this)) {
                tunConfirmed = lockdownPfd?.fileDescriptor?.valid() == true
                break
            }
            Thread.sleep(100L)
            attempt++
        }
        // Without confirmation the fresh TUN is closed again rather than kept, and the caller
        // stops the service.
        if (!tunConfirmed) {
            val msg = "ОС Android не подтвердила регистрацию TRANSPORT_VPN для Kill Switch"
            Log.e(TAG, msg)
            closePfdQuietly()
            VpnIpcStore.updateState(
                this,
                if (reqId > 0L) reqId else null,
                VpnIpcStore.STATE_ERROR,
                "killswitch",
                null,
                false,
                false,
                false,
                msg,
            )
            VpnNotificationHelper.postCriticalAlert(this, "Сбой Kill Switch", msg)
            return false
        }

        // Success updates the notification with the reason and records state 2 in mode
        // "killswitch".
        VpnNotificationHelper.startForegroundCompat(
            this,
            VpnNotificationHelper.NOTIF_ID_KILLSWITCH,
            "ViniLink · Защита от утечек активна",
            reason
        )
        VpnIpcStore.updateState(
            this,
            if (reqId > 0L) reqId else null,
            VpnIpcStore.STATE_KILLSWITCH,
            "killswitch",
            "killswitch",
            true,
            true,
            false,
            "",
        )
        Log.i(TAG, "Kill Switch lockdown TUN confirmed (fdValid=true, TRANSPORT_VPN=true)")
        return true
    }

    override fun onRevoke() {
        Log.w(TAG, "onRevoke() called by system — VPN permission lost or another VPN took over")
        val obj = VpnIpcStore.readState(this)
        closePfdQuietly()
        // The revocation alert and state -2 are skipped only when the stored state is 1 with mode
        // "wg" or "xray". The tunnel is closed and the service stops in every case.
        if (obj.optInt("state") != VpnIpcStore.STATE_RUNNING ||
            (obj.optString("mode") != "wg" && obj.optString("mode") != "xray")
        ) {
            val msg = "Системное VPN-соединение было отозвано ОС Android"
            VpnIpcStore.updateState(
                this,
                null,
                VpnIpcStore.STATE_REVOKED,
                "",
                null,
                false,
                false,
                true,
                msg
            )
            VpnNotificationHelper.postCriticalAlert(this, "Защита соединения прервана!", msg)
        }
        stopForeground(true)
        stopSelf()
        super.onRevoke()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Only logs here; the TUN and the service keep running.
        Log.i(TAG, "onTaskRemoved: keeping KillSwitch TUN alive (fdValid=${lockdownPfd?.fileDescriptor?.valid()})")
        super.onTaskRemoved(rootIntent)
    }

    private fun registerUnderlyingNetworkMonitor() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // The request matches only non-VPN internet networks, so the lockdown TUN itself never
        // triggers onAvailable.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                worker.execute {
                    val pfd = lockdownPfd
                    // Reactivation happens only while a lockdown descriptor exists and is invalid
                    // or lacks the OS VPN transport. After deactivation the field is null, so
                    // nothing is rebuilt.
                    if (pfd != null && (!pfd.fileDescriptor.valid() || !VpnIpcStore.hasActiveOsVpnTransport(this@KillSwitchVpnService))) {
                        Log.w(TAG, "Underlying network changed and KillSwitch TUN degraded — re-establishing lockdown")
                        activateLockdown(activeReqId, lastSplitMode, lastApps, lastReason)
                    }
                }
            }
        }
        // A failed registration is swallowed; the service then runs without automatic
        // reactivation.
        try {
            cm.registerNetworkCallback(request, cb)
            netCallback = cb
        } catch (_: Throwable) {}
    }

    private fun releaseLockdownTun(updateIpc: Boolean) {
        closePfdQuietly()
        if (updateIpc) {
            val obj = VpnIpcStore.readState(this)
            // The IPC state is reset to 0 only if it still shows "killswitch", so state written in
            // another mode is left untouched.
            if (obj.optString("mode") == "killswitch") {
                VpnIpcStore.updateState(this, null, VpnIpcStore.STATE_DISCONNECTED, "", null, false, false, false, "")
            }
        }
    }

    private fun closePfdQuietly() {
        try { lockdownPfd?.close() } catch (_: Throwable) {}
        // The field is cleared even if close throws.
        lockdownPfd = null
    }

    override fun onDestroy() {
        // The callback is unregistered before closing, so no queued reactivation is triggered by
        // new network events during teardown.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        netCallback?.let { cb ->
            try { cm?.unregisterNetworkCallback(cb) } catch (_: Throwable) {}
        }
        netCallback = null
        closePfdQuietly()
        // Queued work still runs, then the worker's thread ends with this instance.
        worker.shutdown()
        super.onDestroy()
    }

    private fun parseApps(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries are trimmed, and empty ones or the literal "null" are dropped: [" a.b ", "",
            // "null"] gives ["a.b"].
            val value = arr.optString(i).trim()
            if (value.isNotEmpty() && value != "null") out.add(value)
        }
        return out
    }
}
