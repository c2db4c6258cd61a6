/*
 * Runs the Xray side of the VPN. onStartCommand turns start and probe requests into jobs on one
 * worker thread, while stop and force-reset each run on a pair of new threads that will kill the
 * process if stopping takes too long. A start either reuses the live TUN and only restarts the
 * native core, or it builds a new TUN, starts the core and passes a copy of the descriptor to
 * TunWorkerService through raw Binder transactions. The tunnel state is held in volatile fields
 * that several threads read, and stopXrayAndTun clears them together. Screen wake and physical
 * network changes trigger a proxy check that restarts the core when the check fails.
 */
package com.altano.vpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class XrayVpnService : VpnService() {
    /**
     * This one thread runs start, probe and wake-heal jobs in order, so a heal never runs while
     * startXrayTunnel is partway through. Stop and reset do not use it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the descriptor returned by establish(), or null when there is no tunnel. The stop
     * paths close it and set it to null.
     */
    @Volatile private var tunPfd: ParcelFileDescriptor? = null
    /**
     * Set from the start arguments on each start. It labels the IPC state, the wake check and the
     * probe result.
     */
    @Volatile private var currentProtoName: String = "reality"
    /**
     * Records the settings of the current TUN. A built signature always contains "|", so the empty
     * value written by stopXrayAndTun can never match, which forces a rebuild.
     */
    @Volatile private var activeTunSignature: String = ""
    /**
     * Holds the config the core was last started with. healXrayOnWakeSync does nothing while this
     * is empty, which is the case after any stop.
     */
    @Volatile private var lastXrayConfigJson: String = ""
    /**
     * Zero means no screen-off is recorded. It is reset on wake so that a second wake event does
     * not trigger another heal.
     */
    @Volatile private var screenOffAtMs: Long = 0L
    /**
     * Counts stops, resets, revokes and the destroy, each counted on the main thread before its
     * teardown. A start reads it when it is queued, a wake-heal job when it begins; see
     * stoppedSince.
     */
    @Volatile private var stopCount = 0
    /**
     * Created in onCreate. Its callback fires on a physical network switch. onDestroy disposes of
     * it.
     */
    private var netBinder: PhysicalNetworkBinder? = null

    // After a long enough screen-off period, check the Xray pool and restart the core if it went stale
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // Record when the screen went off. The wake branch below measures the sleep
                    // from this value.
                    screenOffAtMs = System.currentTimeMillis()
                }
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    // Example: screen off at 1000 and on at 21000 gives sleptMs = 20000, which is
                    // at least 15000, so a heal is queued. Because the field is cleared next, a
                    // USER_PRESENT that follows SCREEN_ON computes 0 and is ignored.
                    val sleptMs = if (screenOffAtMs > 0) System.currentTimeMillis() - screenOffAtMs else 0L
                    screenOffAtMs = 0L
                    if (sleptMs >= 15_000L) {
                        // The heal is queued on the executor, so it runs after any pending start.
                        executor.execute { healXrayOnWakeSync(sleptMs) }
                    }
                }
                else -> {}
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registration failures are swallowed. The service then still runs, only without wake
        // healing.
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            registerReceiver(screenReceiver, filter)
        } catch (_: Throwable) {}
        // The sleptMs passed from here appears only in the heal's log line, because
        // healXrayOnWakeSync applies no threshold of its own.
        netBinder = PhysicalNetworkBinder(this) {
            appendXraySvcLog("[XRAY-NET] Physical network switched -> rebinding & checking Xray pool")
            executor.execute { healXrayOnWakeSync(99_999L) }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Returns early when there is no valid TUN or no saved config. Otherwise it rebinds the
     * physical network and checks the local HTTP proxy on 10809 with no pre-VPN IP and a 2_500
     * limit. On failure it restarts only the core with the same config; the TUN and the worker are
     * left untouched.
     */
    private fun healXrayOnWakeSync(sleptMs: Long) {
        val stopsBefore = stopCount
        val pfd = tunPfd ?: return
        val cfgJson = lastXrayConfigJson
        if (!pfd.fileDescriptor.valid() || cfgJson.isEmpty()) return

        // The network is rebound before the check, which is the same order startXrayTunnel uses
        // before starting the core.
        netBinder?.bindCurrentPhysicalNetwork()

        val outcome = TunnelConnectivityVerifier.verifyOverLocalHttpProxy(
            10809,
            "",
            currentProtoName.uppercase(Locale.US),
            2_500
        )
        if (!outcome.ok) {
            appendXraySvcLog(
                "[XRAY-WAKE] Pooled stream stale after ${sleptMs}ms (${outcome.error}) -> restarting Xray core in-place"
            )
            // The core is stopped before it is restarted. A thrown exception becomes its message,
            // so a null or empty result is logged as OK.
            try { NativeXray.stopXray() } catch (_: Throwable) {}
            val err = try { NativeXray.startXray(this, cfgJson) } catch (t: Throwable) { t.message }
            if (stoppedSince(stopsBefore)) return
            appendXraySvcLog("[XRAY-WAKE] In-place restart result=${if (err.isNullOrEmpty()) "OK" else err}")
        }
    }

    /**
     * Appends one line to a file in noBackupFilesDir. Any failure is dropped so that logging
     * cannot break its callers.
     */
    private fun appendXraySvcLog(line: String) {
        try {
            File(noBackupFilesDir, "xray_service.log").appendText("$line\n", Charsets.UTF_8)
        } catch (_: Throwable) {}
    }

    /**
     * START and PROBE return START_STICKY. STOP, FORCE_RESET, unknown actions and a null intent
     * all reach START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val reqId = intent.getLongExtra("req_id", 0L)
                val argsJson = intent.getStringExtra("args_json") ?: "{}"
                // Enters the foreground on the calling thread before any work is queued. The
                // notification text is replaced once the start completes.
                VpnNotificationHelper.startForegroundCompat(this, VpnNotificationHelper.NOTIF_ID_TUNNEL, "ViniLink", "Включение защиты данных...")
                // shutdownNow in onDestroy interrupts a start that is still waiting; it ends here,
                // and what it built after the destroy's teardown is stopped again. The stop count is
                // read here, so a stop that comes while the start is still queued also counts.
                val stopsBefore = stopCount
                executor.execute {
                    try {
                        startXrayTunnel(reqId, JSONObject(argsJson), stopsBefore)
                    } catch (_: InterruptedException) {
                        stopXrayAndTun(stopTunProcess = true, updateIpc = false)
                    }
                }
                return START_STICKY
            }
            ACTION_STOP -> {
                // An outer guard thread waits on an inner stop thread. Neither thread uses the
                // executor, so a stop is not stuck behind a long start job; the count tells that
                // job to undo what it builds from here on.
                stopCount++
                Thread({
                    val latch = CountDownLatch(1)
                    Thread({
                        try {
                            stopXrayAndTun(stopTunProcess = true, updateIpc = true)
                            stopForeground(true)
                            stopSelf()
                        } catch (_: Throwable) {
                        } finally {
                            latch.countDown()
                        }
                    }, "xray-fast-stop").start()
                    // Stop hung: drop the TUN fd and kill the process
                    if (!latch.await(750, TimeUnit.MILLISECONDS)) {
                        try {
                            tunPfd?.close()
                        } catch (_: Throwable) {}
                        tunPfd = null
                        VpnIpcStore.updateState(this, null, VpnIpcStore.STATE_DISCONNECTED, "", null, false, false, false, null)
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }, "xray-stop-guard").start()
            }
            // Works like STOP with a 550 ms limit, but it keeps the service and its foreground
            // state. It writes "reset_clean" or "reset_killed" with the caller's reqId, which is
            // why updateIpc is false here.
            ACTION_FORCE_RESET -> {
                val reqId = intent.getLongExtra("req_id", 0L)
                stopCount++
                Thread({
                    val latch = CountDownLatch(1)
                    Thread({
                        try {
                            stopXrayAndTun(stopTunProcess = true, updateIpc = false)
                        } catch (_: Throwable) {
                        } finally {
                            latch.countDown()
                        }
                    }, "xray-fast-reset").start()
                    val stoppedInTime = latch.await(550, TimeUnit.MILLISECONDS)
                    if (!stoppedInTime) {
                        appendXraySvcLog("[XRAY-RESET] stopXray hung >550ms -> killing :xray PID synchronously before next start")
                        try { tunPfd?.close() } catch (_: Throwable) {}; tunPfd = null
                        VpnIpcStore.updateState(this, reqId, VpnIpcStore.STATE_DISCONNECTED, "", null, false, false, false, "reset_killed")
                        android.os.Process.killProcess(android.os.Process.myPid())
                    } else {
                        VpnIpcStore.updateState(this, reqId, VpnIpcStore.STATE_DISCONNECTED, "", null, false, false, false, "reset_clean")
                    }
                }, "xray-reset-guard").start()
            }
            ACTION_PROBE -> {
                val probeId = intent.getLongExtra("probe_id", 0L)
                val preVpnIp = intent.getStringExtra("pre_vpn_ip") ?: ""
                // Queued on the executor, so the probe sees the result of any start that was
                // queued before it.
                executor.execute {
                    try { runDeepXrayProbe(probeId, preVpnIp) } catch (_: InterruptedException) {}
                }
                return START_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or by a stop with
     * stopTunProcess set.
     */
    @Volatile private var tunBinder: IBinder? = null
    @Volatile private var tunConn: ServiceConnection? = null

    /**
     * Blocks for up to 4 s. It returns the cached binder if that binder is alive. Otherwise it
     * starts the worker with the TUN_START_FG action, binds to it and waits for
     * onServiceConnected. It returns (binder, "") on success or (null, message) on failure. It
     * must run off the main thread, because the connection callback arrives there and waiting on
     * it would never end.
     */
    private fun ensureTunBinderSync(): Pair<IBinder?, String> {
        val already = tunBinder
        if (already != null && already.isBinderAlive) return Pair(already, "")

        val startIntent = Intent(applicationContext, TunWorkerService::class.java).apply {
            action = TunWorkerService.ACTION_START_FG
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent)
        } else {
            startService(startIntent)
        }

        val latch = CountDownLatch(1)
        val holder = AtomicReference<IBinder?>(null)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                holder.set(service)
                tunBinder = service
                latch.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName?) {
                tunBinder = null
            }
        }
        // The previous connection is unbound before it is replaced, so only one binding is kept at
        // a time.
        tunConn?.let { try { unbindService(it) } catch (_: Throwable) {} }
        tunConn = conn

        val bound = bindService(
            Intent(applicationContext, TunWorkerService::class.java),
            conn,
            Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
        )
        // A failed bind and a timeout both give an error. On a timeout, tunConn stays registered,
        // so a late callback can still set tunBinder.
        if (!bound || !latch.await(4000, TimeUnit.MILLISECONDS)) {
            return Pair(null, "Таймаут привязки к процессу TunWorkerService (:tun, bound=$bound)")
        }
        val binder = holder.get() ?: return Pair(null, "Пустой IBinder от TunWorkerService")
        return Pair(binder, "")
    }

    /**
     * Returns "" on success, or an error text from binding, the transaction or the worker's reply.
     * The parcel carries the token, then the descriptor, the MTU, the SOCKS port and reqId, in
     * that order; the receiving side must read them in the same order. A duplicate of the
     * descriptor is sent, so tunPfd stays owned by this service.
     */
    private fun startTunViaBinderSync(sourcePfd: ParcelFileDescriptor, mtu: Int, socksPort: Int, reqId: Long): String {
        val (binder, bindErr) = ensureTunBinderSync()
        if (binder == null) return bindErr

        val dup = ParcelFileDescriptor.dup(sourcePfd.fileDescriptor)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(TunWorkerService.DESCRIPTOR)
            dup.writeToParcel(data, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            data.writeInt(mtu)
            data.writeInt(socksPort)
            data.writeLong(reqId)
            val ok = binder.transact(TunWorkerService.TRANSACTION_START_TUN, data, reply, 0)
            if (!ok) return "Binder transact в TunWorkerService вернул false"
            // Rethrows any exception raised on the worker side. The catch below turns it into an
            // error text.
            reply.readException()
            return reply.readString() ?: ""
        } catch (t: Throwable) {
            return "Binder IPC ошибка: ${t.message}"
        } finally {
            try { dup.close() } catch (_: Throwable) {}
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Runs on the executor. It parses the settings, checks the VPN permission, then takes either
     * the reuse path or the rebuild path. It then waits for the ports and reports state 1. Every
     * failure goes through failStart and returns; after a stop since it was queued, stoppedSince
     * undoes the job's work and it returns without a state.
     */
    private fun startXrayTunnel(reqId: Long, args: JSONObject, stopsBefore: Int) {
        val configJson = cleanStr(args, "configJson", "{}")
        currentProtoName = cleanStr(args, "protocol", "reality")
        val dns1 = cleanStr(args, "dns", "1.1.1.1")
        val dns2 = cleanStr(args, "secondaryDns", "1.0.0.1")
        val blockIpv6 = args.optBoolean("blockIpv6", true)
        val bypassRuSubnets = args.optBoolean("bypassRuSubnets", true)
        val splitMode = cleanStr(args, "splitMode", "all")
        val vpnApps = parseApps(args.optJSONArray("vpnApps"))
        val signature = "$dns1|$dns2|$blockIpv6|$bypassRuSubnets|$splitMode|${vpnApps.sorted().joinToString(",")}"

        // The MTU is also sent to the worker, so the TUN and the worker use the same value.
        val vpnMtu = 1360
        val ipv4Address = "10.88.0.2/32"

        appendXraySvcLog("[XRAY-SERVICE] start reqId=$reqId proto=$currentProtoName split=$splitMode apps=${vpnApps.size} bypassRu=$bypassRuSubnets")

        // A non-null prepare() means permission is missing. This is reported with revoked=true,
        // which gives state -2.
        if (VpnService.prepare(this) != null) {
            failStart(reqId, "Отсутствует системное разрешение защиты", true)
            return
        }

        val activeFd = tunPfd?.fileDescriptor
        val workerAlive = tunBinder?.isBinderAlive == true
        // The TUN is reused only when the descriptor is valid, the worker binder is alive, the
        // settings match and the OS reports an active VPN transport.
        val reuseTun = tunPfd != null && activeFd != null && activeFd.valid() && workerAlive &&
            activeTunSignature == signature &&
            VpnIpcStore.hasActiveOsVpnTransport(this)

        if (reuseTun) {
            // On the reuse path only the core is restarted. The TUN and the worker keep running.
            try { NativeXray.stopXray() } catch (_: Throwable) {}
            netBinder?.bindCurrentPhysicalNetwork()
            val jniErr = try {
                NativeXray.startXray(this, configJson)
            } catch (t: Throwable) {
                "JNI startXray: ${t.message}"
            }
            if (stoppedSince(stopsBefore)) return
            if (jniErr?.isNotEmpty() == true) {
                failStart(reqId, jniErr)
                return
            }
            lastXrayConfigJson = configJson
            appendXraySvcLog("[XRAY-SERVICE] Reused active TUN + restarted NativeXray OK")
        } else {
            // The worker process and its binder are kept, but the stop transaction still ends its
            // current TUN before the new one is built.
            stopXrayAndTun(stopTunProcess = false, updateIpc = false)

            val newPfd = try {
                VpnTunPolicy.configureBuilder(
                    Builder(),
                    VpnTunPolicy.PolicyConfig(
                        sessionName = "ViniLink",
                        clientIpv4 = ipv4Address,
                        mtu = vpnMtu,
                        primaryDns = dns1,
                        secondaryDns = dns2,
                        blockIpv6 = blockIpv6,
                        bypassRuSubnets = bypassRuSubnets,
                        splitMode = splitMode,
                        selectedApps = vpnApps,
                        selfPackageName = packageName
                    )
                ).establish()
            } catch (t: Throwable) {
                failStart(reqId, t.message ?: "Ошибка конфигурации TUN Xray")
                return
            }
            if (newPfd == null || !newPfd.fileDescriptor.valid()) {
                // Closes a descriptor that came back invalid before reporting the failure.
                runCatching { newPfd?.close() }
                failStart(reqId, "Builder.establish() вернул null для Xray")
                return
            }
            // The descriptor is stored before the core starts, so a later failStart will close it.
            tunPfd = newPfd
            activeTunSignature = signature

            netBinder?.bindCurrentPhysicalNetwork()

            val jniErr = try {
                NativeXray.startXray(this, configJson)
            } catch (t: Throwable) {
                "JNI startXray: ${t.message}"
            }
            if (stoppedSince(stopsBefore)) return
            if (jniErr?.isNotEmpty() == true) {
                failStart(reqId, jniErr)
                return
            }
            lastXrayConfigJson = configJson
            appendXraySvcLog("[XRAY-SERVICE] NativeXray.startXray OK")

            // The core is started before the worker receives the TUN and SOCKS port 10808. If the
            // worker fails, failStart stops the core again.
            val workerErr = startTunViaBinderSync(newPfd, vpnMtu, 10808, reqId)
            if (stoppedSince(stopsBefore)) return
            if (workerErr.isNotEmpty()) {
                failStart(reqId, workerErr)
                return
            }
            appendXraySvcLog("[XRAY-SERVICE] TunWorkerService.startTun OK")
        }

        // Wait for the VPN transport and the local SOCKS/HTTP ports
        var waitRounds = 0
        // Runs at most 22 rounds of 75 ms, plus up to 600 ms for each port check. When the limit
        // runs out, it falls through without an error and still reports state 1.
        while (waitRounds < 22 && (!VpnIpcStore.hasActiveOsVpnTransport(this) || !isLocalPortListening(10808) || !isLocalPortListening(10809))) {
            Thread.sleep(75)
            waitRounds++
        }

        if (stoppedSince(stopsBefore)) return
        val pfd = tunPfd
        VpnNotificationHelper.startForegroundCompat(this, VpnNotificationHelper.NOTIF_ID_TUNNEL, "ViniLink", "Защита данных активна")
        VpnIpcStore.updateState(
            this,
            reqId,
            VpnIpcStore.STATE_RUNNING,
            "xray",
            currentProtoName,
            pfd != null && pfd.fileDescriptor.valid(),
            false,
            false,
            ""
        )
    }

    private fun isLocalPortListening(port: Int): Boolean {
        var socket: Socket? = null
        return try {
            socket = Socket()
            socket.connect(InetSocketAddress("127.0.0.1", port), 600)
            true
        } catch (_: Throwable) {
            false
        } finally {
            try { socket?.close() } catch (_: Throwable) {}
        }
    }

    /**
     * The descriptor is captured before waiting, so the check below tests the tunnel that was
     * present when the probe began. The protocols "xray" and "whitelist" are reported as
     * WHITELIST.
     */
    private fun runDeepXrayProbe(probeId: Long, preVpnIp: String) {
        val pfdAtProbe = tunPfd
        val protoLabel = if (currentProtoName.equals("xray", true) || currentProtoName.equals("whitelist", true)) "WHITELIST" else currentProtoName.uppercase(Locale.US)
        var portWaitRounds = 0
        // Waits like the start does, but for at most 15 rounds of 80 ms, before the checks below
        // decide the result.
        while (portWaitRounds < 15 && (!VpnIpcStore.hasActiveOsVpnTransport(this) || !isLocalPortListening(10808) || !isLocalPortListening(10809))) {
            Thread.sleep(80)
            portWaitRounds++
        }

        if (pfdAtProbe == null || !pfdAtProbe.fileDescriptor.valid() || !VpnIpcStore.hasActiveOsVpnTransport(this)) {
            appendXraySvcLog("[XRAY-PROBE] FAIL: TUN FD invalid or no TRANSPORT_VPN")
            TunnelConnectivityVerifier.publishProbeResult(this, probeId, false, 0, "", false, "$protoLabel: TUN интерфейс не активен")
            return
        }
        if (!isLocalPortListening(10808) || !isLocalPortListening(10809)) {
            appendXraySvcLog("[XRAY-PROBE] FAIL: 127.0.0.1:10808/10809 not listening")
            TunnelConnectivityVerifier.publishProbeResult(this, probeId, false, 0, "", false, "$protoLabel: локальный порт Xray не слушает")
            return
        }

        val result = TunnelConnectivityVerifier.verifyOverLocalHttpProxy(
            10809,
            preVpnIp,
            protoLabel
        )
        appendXraySvcLog("[XRAY-PROBE] ok=${result.ok} rtt=${result.rttMs}ms exitIp=${result.exitIp} err=${result.error}")
        // Publishes the check result unchanged, including the exit IP and the DNS flag.
        TunnelConnectivityVerifier.publishProbeResult(this, probeId, result.ok, result.rttMs, result.exitIp, result.dnsOk, result.error)
    }

    /**
     * The mode is read before stopping. State -2 is written only when the mode was xray, so
     * another mode's state is not overwritten.
     */
    override fun onRevoke() {
        val wasXray = VpnIpcStore.readState(this).optString("mode") == "xray"
        stopCount++
        stopXrayAndTun(stopTunProcess = true, updateIpc = false)
        if (wasXray) {
            VpnIpcStore.updateState(this, null, VpnIpcStore.STATE_REVOKED, "", null, false, false, true, "Системное разрешение защиты было отозвано")
        }
        stopForeground(true)
        stopSelf()
        super.onRevoke()
    }

    /**
     * Writes state -1, or -2 when revoked is set, with the message. It stops the core and the TUN
     * but keeps the worker process bound for the next start.
     */
    private fun failStart(reqId: Long, message: String, revoked: Boolean = false) {
        Log.e(TAG, "Xray start failed: $message")
        appendXraySvcLog("[XRAY-FAIL] $message")
        stopXrayAndTun(stopTunProcess = false, updateIpc = false)
        VpnIpcStore.updateState(this, reqId, if (revoked) VpnIpcStore.STATE_REVOKED else VpnIpcStore.STATE_ERROR, "xray", currentProtoName, false, false, revoked, message)
    }

    /**
     * True when a stop, reset, revoke or destroy came after a job read [stopsBefore]. The job's
     * own TUN, worker and core, which it may have set up after that teardown ran, are then
     * stopped again without touching the IPC state, and the job returns.
     */
    private fun stoppedSince(stopsBefore: Int): Boolean {
        if (stopsBefore == stopCount) return false
        stopXrayAndTun(stopTunProcess = true, updateIpc = false)
        return true
    }

    /**
     * The signature and config are cleared first, so reuse and wake healing both see a stopped
     * tunnel. The order is then: stop the worker's TUN, optionally unbind and stop its service,
     * stop the core, close the descriptor. Each step is null-guarded or wrapped in try, so the
     * method can run when nothing is active.
     */
    private fun stopXrayAndTun(stopTunProcess: Boolean, updateIpc: Boolean) {
        activeTunSignature = ""
        lastXrayConfigJson = ""
        tunBinder?.takeIf { it.isBinderAlive }?.let {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(TunWorkerService.DESCRIPTOR)
                it.transact(TunWorkerService.TRANSACTION_STOP_TUN, data, reply, 0)
                reply.readException()
            } catch (_: Throwable) {}
            data.recycle()
            reply.recycle()
        }
        if (stopTunProcess) {
            tunBinder = null
            tunConn?.let { try { unbindService(it) } catch (_: Throwable) {} }
            tunConn = null
            try {
                val stopTun = Intent(applicationContext, TunWorkerService::class.java).apply {
                    action = TunWorkerService.ACTION_STOP_TUN
                }
                startService(stopTun)
            } catch (_: Throwable) {}
        }
        try {
            NativeXray.stopXray()
        } catch (_: Throwable) {}
        try {
            tunPfd?.close()
        } catch (_: Throwable) {}
        tunPfd = null
        // IPC state is cleared only when it still belongs to xray mode.
        if (updateIpc && VpnIpcStore.readState(this).optString("mode") == "xray") {
            VpnIpcStore.updateState(this, null, VpnIpcStore.STATE_DISCONNECTED, "", null, false, false, false, null)
        }
    }

    /**
     * The receiver and network callback are removed before stopping, and the executor is shut down
     * last, which interrupts any running job.
     */
    override fun onDestroy() {
        try { unregisterReceiver(screenReceiver) } catch (_: Throwable) {}
        netBinder?.dispose()
        netBinder = null
        stopCount++
        stopXrayAndTun(stopTunProcess = true, updateIpc = false)
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "XrayVpnService"
        const val ACTION_START = "com.altano.vpn.XRAY_START"
        const val ACTION_FORCE_RESET = "com.altano.vpn.XRAY_FORCE_RESET"
        const val ACTION_STOP = "com.altano.vpn.XRAY_STOP"
        const val ACTION_PROBE = "com.altano.vpn.XRAY_PROBE"
    }
}
