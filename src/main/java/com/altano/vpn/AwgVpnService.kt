/*
 * Runs a WireGuard-style tunnel as an Android VPN service. Start intents build a TUN interface,
 * turn JSON args into a UAPI config, and pass a duplicated TUN descriptor to the native engine.
 * Start, stop, probes, rekeys and a 6-second traffic watchdog all run on one scheduled executor
 * thread. Screen and network callbacks queue work onto that thread. These paths share rx/tx and
 * handshake counters read from the engine's config dump; when the tunnel looks stalled, they
 * restart the engine on the same TUN with the stored config. Results and failures are published
 * through VpnIpcStore and TunnelConnectivityVerifier.
 */
package com.altano.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class AwgVpnService : VpnService() {

    /**
     * One thread serializes every start, stop, probe, rekey and watchdog tick, so a later intent's
     * work always runs after earlier queued work. The volatile fields below exist because the
     * screen receiver and the network callback run on other threads.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * The service owns this descriptor and closes it in stopEngine. The engine only ever receives
     * dup'd copies, so this one stays open across in-place rekeys and serves as the validity check
     * for every recovery path.
     */
    @Volatile private var tunPfd: ParcelFileDescriptor? = null
    /**
     * The request id from the last start, echoed back when the watchdog or the IPC heal rewrites
     * state.
     */
    @Volatile private var activeReqId = 0L

    @Volatile private var currentProtoName = "amneziawg"
    // ── Auto-rekey / self-heal (in-place handshake refresh) ──
    @Volatile private var lastResolvedEp = ""
    /**
     * An empty value means no engine is running. stopEngine clears it first, and the wake check,
     * watchdog, network callback and rekey all bail out when it is empty.
     */
    @Volatile private var activeUapiConfig = ""
    @Volatile private var activeServerPubHex = ""
    /**
     * The probe's first-pair path measures handshake latency from this moment, so it includes the
     * engine's startup time.
     */
    @Volatile private var engineStartedAtMs = 0L
    // Measured wall-clock duration of the most recent handshake
    @Volatile private var measuredHandshakeRttMs = 45

    // ── Instant re-handshake: stall detection + TX-blackhole ──
    @Volatile private var lastAliveConfirmedMs = 0L   // last moment the tunnel was confirmed alive
    /**
     * These are the probe path's baselines. Deltas are taken against them, and they are zeroed at
     * each start and overwritten after each confirmed handshake.
     */
    @Volatile private var prevProbeRxBytes = 0L
    @Volatile private var prevProbeTxBytes = 0L
    @Volatile private var prevProbeHandshakeSec = 0L
    private var stallWatchdogTask: ScheduledFuture<*>? = null

    // ── Fast re-key flags ──
    @Volatile private var netSwitchedSinceAlive = false   // set by network callback, cleared on RX advance
    /**
     * Rate limiter shared by all rekey triggers. The wake check needs 2.5 s since the last rekey
     * and the watchdog needs 4.5 s. It is set at start, so neither fires in the first seconds of a
     * fresh tunnel.
     */
    @Volatile private var lastRekeyAtMs = 0L
    /**
     * Only the watchdog counts failures here, and any RX progress or successful rekey resets the
     * count to 0.
     */
    @Volatile private var consecutiveRekeyFailures = 0

    // ── Screen-OFF aware state ──
    @Volatile private var isScreenOn = true
    /**
     * Time of the last observed RX growth; 0 means none seen since start. The wake check then
     * falls back to the sleep duration.
     */
    @Volatile private var lastRxAdvanceMs = 0L
    /**
     * The watchdog's own byte baselines, separate from the probe baselines so the two paths don't
     * consume each other's deltas.
     */
    @Volatile private var watchdogPrevRx = 0L
    @Volatile private var watchdogPrevTx = 0L
    /**
     * 0 means no screen-off has been recorded since the last wake, so a second wake broadcast
     * computes a sleep of 0 ms.
     */
    @Volatile private var screenOffAtMs = 0L
    private var netBinder: PhysicalNetworkBinder? = null

    /**
     * Runs on the main thread and only flips flags. The wake check itself is queued on the
     * executor so it never races a start or rekey.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    isScreenOn = false
                    screenOffAtMs = System.currentTimeMillis()
                }
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    val now = System.currentTimeMillis()
                    // Example: off at 1,000,000 ms and on at 1,012,000 ms gives sleptMs = 12,000,
                    // which passes the 10 s wake-rekey threshold. SCREEN_ON followed by
                    // USER_PRESENT queues two checks, but the second sees sleptMs = 0 and is held
                    // back by the 2.5 s rekey gap.
                    val sleptMs = if (screenOffAtMs > 0) now - screenOffAtMs else 0L
                    isScreenOn = true
                    screenOffAtMs = 0L
                    executor.execute { onScreenWakeCheckSync(sleptMs) }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Initial screen state; assume the screen is on when it can't be read.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // isInteractive reflects whether the device is awake for the user. A null PowerManager
        // leaves the watchdog enabled.
        isScreenOn = pm?.isInteractive ?: true
        // Register screen wake receiver
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // If registration fails, isScreenOn keeps its initial value and wake checks never run.
            registerReceiver(screenReceiver, filter)
        } catch (_: Throwable) {}
        // Track the physical network; on a switch, refresh the handshake in place.
        netBinder =
            PhysicalNetworkBinder(this) {
                // The flag is set before the queued rekey is even attempted. If no tunnel is up
                // yet, a later wake check or probe still sees it and rekeys.
                netSwitchedSinceAlive = true   // physical path changed -> instant in-place handshake refresh
                appendAwgLog("[AWG-NET] Physical network switched -> scheduling instant in-place rekey")
                executor.execute {
                    val pfd = tunPfd
                    // Skips the rekey when the service has no live TUN or has already been
                    // stopped.
                    if (pfd != null && pfd.fileDescriptor.valid() && activeUapiConfig.isNotEmpty()) {
                        rekeyAwgInPlaceSync("physical_net_switch")
                    }
                }
            }
        // Start stall watchdog — runs every 6s
        stallWatchdogTask = executor.scheduleWithFixedDelay({
            // Throwables are swallowed because a ScheduledExecutorService cancels all further runs
            // of a fixed-delay task once one run throws.
            try { runScreenOnTrafficWatchdogSync() } catch (_: Throwable) {}
        }, 6, 6, TimeUnit.SECONDS)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Called when screen wakes. Does an INSTANT rekey if needed (no RX for a while,
     * network switch occurred, or screen was off for long). Runs on the executor thread.
     */
    private fun onScreenWakeCheckSync(sleptMs: Long) {
        // Returns quietly unless a tunnel is live and a config is stored to restart from.
        val pfd = tunPfd ?: return
        if (!pfd.fileDescriptor.valid() || activeUapiConfig.isEmpty()) return
        val now = System.currentTimeMillis()
        val cur = readWgStats()
        // Any RX growth over the watchdog baseline proves the tunnel survived the sleep. The
        // baselines and liveness marks are updated, and no rekey is done.
        if (cur.rxBytes > watchdogPrevRx) {
            watchdogPrevRx = cur.rxBytes
            watchdogPrevTx = cur.txBytes
            lastRxAdvanceMs = now
            lastAliveConfirmedMs = now
            netSwitchedSinceAlive = false
            return
        }
        // Example: the last RX advance was 20 s ago and the screen slept only 5 s. rxSilenceMs is
        // 20,000, which exceeds 18,000, so the tunnel is rekeyed anyway.
        val rxSilenceMs = if (lastRxAdvanceMs > 0) now - lastRxAdvanceMs else sleptMs
        val needsRekey = sleptMs >= 10_000L || netSwitchedSinceAlive || rxSilenceMs >= 18_000L
        // Even when a rekey is needed, it is skipped if another one started less than 2.5 s ago.
        if (needsRekey && now - lastRekeyAtMs >= 2500L) {
            appendAwgLog("[AWG-WAKE] Screen woke after ${sleptMs}ms (rxSilence=${rxSilenceMs}ms) -> instant rekey")
            rekeyAwgInPlaceSync("screen_wake_${sleptMs}ms")
        }
    }

    /**
     * Fixes up the shared IPC state when traffic proves the tunnel is up but the stored state says
     * otherwise (not running, or FD invalid). It republishes state 1 under the active request id.
     */
    private fun healIpcRunningIfNeeded() {
        val pfd = tunPfd ?: return
        if (!pfd.fileDescriptor.valid()) return
        val st = VpnIpcStore.readState(this)
        if (st.optInt("state", VpnIpcStore.STATE_DISCONNECTED) != VpnIpcStore.STATE_RUNNING || !st.optBoolean("tunFdValid", false)) {
            VpnIpcStore.updateState(
                this, activeReqId, VpnIpcStore.STATE_RUNNING, "wg", currentProtoName,
                true, false, false, "")
        }
    }

    /**
     * Watchdog running on the executor timer. Handles:
     *  1. One-way TX blackhole: TX grows, RX doesn't → stall happened.
     *  2. RX advance is tracked for wake checks.
     *  Screen-on only — screen-off skips.
     */
    private fun runScreenOnTrafficWatchdogSync() {
        // While the screen is off the baselines are left alone. The first tick after wake
        // therefore compares against the pre-sleep counters.
        if (!isScreenOn) return
        val pfd = tunPfd ?: return
        if (!pfd.fileDescriptor.valid() || activeUapiConfig.isEmpty()) return
        val now = System.currentTimeMillis()
        val cur = readWgStats()
        // If the counters fall below the baseline, the delta is clamped to 0 instead of going
        // negative. The baseline is still reset to the new value.
        val rxDelta = (cur.rxBytes - watchdogPrevRx).coerceAtLeast(0L)
        val txDelta = (cur.txBytes - watchdogPrevTx).coerceAtLeast(0L)
        watchdogPrevRx = cur.rxBytes
        watchdogPrevTx = cur.txBytes
        if (rxDelta > 0) {
            lastRxAdvanceMs = now
            lastAliveConfirmedMs = now
            consecutiveRekeyFailures = 0
            netSwitchedSinceAlive = false
            healIpcRunningIfNeeded()
            return
        }
        // One-way TX blackhole: TX rises but RX is stuck.
        if (txDelta >= 450L && rxDelta == 0L && now - lastRekeyAtMs >= 4500L) {
            appendAwgLog("[AWG-WATCHDOG] One-way UDP stall (txDelta=${txDelta}B, rxDelta=0B) -> rekeying")
            val result = rekeyAwgInPlaceSync("watchdog_tx_blackhole")
            if (result.first) { consecutiveRekeyFailures = 0; return }
            // After the third consecutive failure, error state -1 is published, but the engine
            // stays up and later ticks keep retrying.
            consecutiveRekeyFailures++
            if (consecutiveRekeyFailures >= 3) VpnIpcStore.updateState(
                this, activeReqId, VpnIpcStore.STATE_ERROR, "wg", currentProtoName,
                false, false, false, "AWG: UDP-канал заблокирован или потерял связь"
            )
        }
    }

    private fun appendAwgLog(line: String) {
        // The log lives in the no-backup files directory. Write errors are ignored so logging
        // never disturbs tunnel work.
        try { File(noBackupFilesDir, "awg_admin.log").appendText(line + "\n", Charsets.UTF_8) } catch (_: Throwable) {}
    }

    /**
     * Truncates the log so each start begins a fresh file.
     */
    private fun resetAwgLog(header: String) {
        try { File(noBackupFilesDir, "awg_admin.log").writeText(header + "\n", Charsets.UTF_8) } catch (_: Throwable) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The foreground notification is posted on the calling thread before queueing, so it
            // is not delayed behind pending executor work.
            ACTION_START -> {
                val reqId = intent.getLongExtra("req_id", 0L)
                val argsJson = intent.getStringExtra("args_json") ?: "{}"
                VpnNotificationHelper.startForegroundCompat(this, VpnNotificationHelper.NOTIF_ID_TUNNEL, "ViniLink", "Включение защиты данных...")
                executor.execute {
                    val args = JSONObject(argsJson)
                    startAwgTunnel(reqId, args)
                }
                // START_STICKY asks the system to recreate the service after it is killed. A
                // redelivered null intent falls through to START_NOT_STICKY with no work done.
                return START_STICKY
            }
            ACTION_STOP -> {
                // Stop is queued rather than run inline, so it runs after any start or probe
                // already waiting on the executor.
                executor.execute {
                    stopEngine(publishState = true)
                    stopForeground(true)
                    stopSelf()
                }
                return START_NOT_STICKY
            }
            ACTION_PROBE -> {
                val probeId = intent.getLongExtra("probe_id", 0L)
                val preVpnIp = intent.getStringExtra("pre_vpn_ip") ?: ""
                val forceFresh = intent.getBooleanExtra("force_fresh", false)
                val forceRekey = intent.getBooleanExtra("force_rekey", false)
                // The flags change the probe path: forceRekey skips the first-pair path and forces
                // a rekey, and forceFresh allows a time-based rekey.
                executor.execute { runDeepWgProbe(probeId, preVpnIp, forceFresh, forceRekey) }
                return START_STICKY
            }
        }
        return START_NOT_STICKY
    }

    private fun startAwgTunnel(reqId: Long, args: JSONObject) {
        // The previous engine and TUN are torn down without publishing state 0, so a restart
        // doesn't briefly report "stopped".
        stopEngine(publishState = false)
        activeReqId = reqId

        val isAmnezia = args.optBoolean("isAmnezia", true)
        currentProtoName = if (isAmnezia) "amneziawg" else "wireguard"
        val ip = cleanStr(args, "allowedIp", if (isAmnezia) "10.67.0.2/32" else "10.66.0.2/32")
        val ipv6 = cleanStr(args, "allowedIpv6", "")
        // Example: an MTU of 1500 becomes 1420 and 1000 becomes 1280. A missing value defaults to
        // 1340 or 1380 depending on the protocol.
        val mtu = args.optInt("mtu", if (isAmnezia) 1340 else 1380).coerceIn(1280, 1420)
        val dns1 = cleanStr(args, "dns", "1.1.1.1")
        val dns2 = cleanStr(args, "secondaryDns", "1.0.0.1")
        val blockIpv6 = args.optBoolean("blockIpv6", true)
        val bypassRu = args.optBoolean("bypassRuSubnets", true)
        val splitMode = cleanStr(args, "splitMode", "all")
        val apps = parseApps(args.optJSONArray("vpnApps"))

        val privHex = b64ToHex(cleanStr(args, "privateKey"))
        val pubHex = b64ToHex(cleanStr(args, "publicKey"))
        val rawEp = cleanStr(args, "endpoint")

        resetAwgLog(
            "[AWG-SERVICE] start proto=$currentProtoName rawEp=$rawEp ip=$ip mtu=$mtu " +
                "split=$splitMode apps=${apps.size} bypassRu=$bypassRu"
        )

        // Both keys must convert to 64 hex characters (32 bytes); anything else fails before any
        // system resources are taken.
        if (privHex.length != 64 || pubHex.length != 64 || rawEp.isEmpty()) {
            failStart(reqId, "Некорректные X25519 ключи или endpoint=$rawEp")
            return
        }
        // A non-null prepare() result means VPN consent is missing. The failure is published as
        // revoked (state -2) rather than as an error.
        if (VpnService.prepare(this) != null) {
            failStart(reqId, "Отсутствует системное разрешение защиты", revoked = true)
            return
        }

        // The endpoint is resolved once here. Every later rekey reuses the stored config with this
        // address and does not resolve again.
        val resolvedEp = try {
            resolveEndpointIpv4(rawEp)
        } catch (ex: Throwable) {
            failStart(reqId, "Ошибка DNS резолва узла ($rawEp): ${ex.message}")
            return
        }
        // Kept as host:port. The probe strips everything after the first ':' to get the IP it
        // reports.
        lastResolvedEp = resolvedEp
        appendAwgLog("[AWG-SERVICE] resolvedEp=$resolvedEp srvPubHex=${pubHex.take(12)}...")

        // IPv6 goes through the tunnel only when it isn't blocked and an IPv6 address is set.
        val allowIpv6Egress = !blockIpv6 && ipv6.isNotEmpty()

        val pfd = try {
            VpnTunPolicy.configureBuilder(
                Builder(),
                VpnTunPolicy.PolicyConfig(
                    "ViniLink",
                    ip,
                    ipv6,
                    mtu,
                    dns1,
                    dns2,
                    blockIpv6,
                    bypassRu,
                    splitMode,
                    apps,
                    packageName
                )
            ).establish()
        } catch (t: Throwable) {
            failStart(reqId, t.message ?: "Ошибка конфигурации TUN")
            return
        }
        // establish() can return null, for example when consent was withdrawn, so both a null and
        // an invalid descriptor abort the start.
        if (pfd == null || !pfd.fileDescriptor.valid()) {
            try { pfd?.close() } catch (_: Throwable) {}
            failStart(reqId, "Builder.establish() вернул null при создании TUN")
            return
        }
        tunPfd = pfd
        // Bind the process to the current physical network before the engine starts.
        netBinder?.bindCurrentPhysicalNetwork()

        // Declared as var because a -2 result from the engine rebuilds the config without the
        // optional keys.
        var uapiConfig = buildUapiConfig(args, privHex, pubHex, resolvedEp, isAmnezia, includeCpsV2 = true, routeIpv6 = allowIpv6Egress)
        // Only the private_key line is masked; every other field, including the endpoint, goes
        // into the log as is.
        appendAwgLog("[AWG-UAPI]\n" + maskUapiSecrets(uapiConfig))
        activeUapiConfig = uapiConfig
        activeServerPubHex = pubHex
        engineStartedAtMs = System.currentTimeMillis()
        // Starting the rekey clock at engine start keeps the watchdog and the wake check from
        // rekeying during the first handshake.
        lastRekeyAtMs = engineStartedAtMs
        prevProbeRxBytes = 0L
        prevProbeTxBytes = 0L
        prevProbeHandshakeSec = 0L
        watchdogPrevRx = 0L
        watchdogPrevTx = 0L
        // Zero here makes the next probe take the first-pair path, because isFirstPair also
        // triggers when lastAliveConfirmedMs is 0.
        lastAliveConfirmedMs = 0L
        lastRxAdvanceMs = 0L
        consecutiveRekeyFailures = 0
        netSwitchedSinceAlive = false

        var rc = try {
            // The engine receives a detached raw descriptor and owns it from here on. The
            // service's own pfd stays open for validity checks and rekeys.
            val dupFd = ParcelFileDescriptor.dup(pfd.fileDescriptor)
            NativeAwg.startAwg(this, dupFd.detachFd(), uapiConfig, pubHex)
        } catch (ex: Throwable) {
            failStart(reqId, "JNI startAwg exception: ${ex.message}")
            return
        }
        // On rc == -2 retry once without the s3..i5 fields.
        if (rc == -2 && isAmnezia && pfd.fileDescriptor.valid()) {
            uapiConfig = buildUapiConfig(args, privHex, pubHex, resolvedEp, true, includeCpsV2 = false, routeIpv6 = allowIpv6Egress)
            // The stored config is replaced too, so later in-place rekeys also start without the
            // s3..i5 fields.
            activeUapiConfig = uapiConfig
            engineStartedAtMs = System.currentTimeMillis()
            val dupFd = ParcelFileDescriptor.dup(pfd.fileDescriptor)
            rc = NativeAwg.startAwg(this, dupFd.detachFd(), uapiConfig, pubHex)
        }
        if (rc != 0) {
            failStart(reqId, NativeAwg.getLastError() ?: "startAwg вернул код $rc")
            return
        }

        // Wait up to 18 * 80ms for the OS to report the VPN transport before
        // publishing the running state.
        var waited = 0
        // Polls at most 18 times (about 1.44 s). Running state is published even if the OS never
        // reports the VPN transport within that window.
        while (waited < 18 && !VpnIpcStore.hasActiveOsVpnTransport(this)) {
            Thread.sleep(80); waited++
        }
        appendAwgLog("[AWG-SERVICE] NativeAwg.startAwg OK (rc=0)")
        VpnNotificationHelper.startForegroundCompat(this, VpnNotificationHelper.NOTIF_ID_TUNNEL, "ViniLink", "Защита данных активна")
        // State 1 is published with the descriptor's current validity as the tunFdValid flag.
        VpnIpcStore.updateState(this, reqId, VpnIpcStore.STATE_RUNNING, "wg", currentProtoName, pfd.fileDescriptor.valid(), false, false, "")
    }

    private fun maskUapiSecrets(uapi: String): String =
        uapi.lines().joinToString("\n") { line ->
            if (line.startsWith("private_key=")) "private_key=[MASKED_64_HEX]" else line
        }

    /**
     * Builds newline-terminated key=value lines in the UAPI set format. Interface keys come first,
     * then the single peer. Values come from args through cleanStr, with defaults when missing.
     * replace_peers and replace_allowed_ips make a re-applied config replace the previous peer
     * instead of adding one.
     */
    private fun buildUapiConfig(
        args: JSONObject,
        privHex: String,
        pubHex: String,
        resolvedEp: String,
        isAmnezia: Boolean,
        includeCpsV2: Boolean,
        routeIpv6: Boolean
    ): String = StringBuilder().apply {
        append("private_key=").append(privHex).append('\n')
        if (isAmnezia) {
            append("jc=").append(cleanStr(args, "jc", "4")).append('\n')
            append("jmin=").append(cleanStr(args, "jmin", "40")).append('\n')
            append("jmax=").append(cleanStr(args, "jmax", "70")).append('\n')
            append("s1=").append(cleanStr(args, "s1", "51")).append('\n')
            append("s2=").append(cleanStr(args, "s2", "123")).append('\n')
            if (includeCpsV2) {
                // Each of these keys is written only when includeCpsV2 is set and the arg is
                // non-empty. A missing key is omitted, not defaulted.
                listOf("s3", "s4", "i1", "i2", "i3", "i4", "i5").forEach { key ->
                    cleanStr(args, key, "").takeIf { it.isNotEmpty() }?.let { value ->
                        append(key).append('=').append(value).append('\n')
                    }
                }
            }
            append("h1=").append(cleanStr(args, "h1", "243888455")).append('\n')
            append("h2=").append(cleanStr(args, "h2", "556349129")).append('\n')
            append("h3=").append(cleanStr(args, "h3", "1475384398")).append('\n')
            append("h4=").append(cleanStr(args, "h4", "1662331489")).append('\n')
        }
        append("replace_peers=true\n")
        append("public_key=").append(pubHex).append('\n')
        append("replace_allowed_ips=true\n")
        // All IPv4 traffic goes to the peer; IPv6 only when routeIpv6 is set.
        append("allowed_ip=0.0.0.0/0\n")
        if (routeIpv6) append("allowed_ip=::/0\n")
        append("endpoint=").append(resolvedEp).append('\n')
        append("persistent_keepalive_interval=20\n")
    }.toString()

    /**
     * Instant in-place handshake refresh. Restarts the WG engine on the existing TUN via
     * JNI and waits for a completed handshake.
     * Returns (success, latest counters) so callers can build fast diagnostics.
     */
    private fun rekeyAwgInPlaceSync(reason: String): Pair<Boolean, WgCounters> {
        val pfd = tunPfd
        // Returns zero counters without touching anything when there is no live tunnel or stored
        // config. Callers treat this as a failed rekey.
        if (pfd == null || !pfd.fileDescriptor.valid() || activeUapiConfig.isEmpty() || activeServerPubHex.isEmpty()) {
            return Pair(false, WgCounters(0, 0, 0))
        }
        // The timestamp is taken before any attempt, so even a rekey that fails rate-limits the
        // next trigger.
        lastRekeyAtMs = System.currentTimeMillis()
        // Re-pin the UDP socket to the currently-active physical network before handshake.
        netBinder?.bindCurrentPhysicalNetwork()
        // Up to 2 attempts, each polling ~1.4s for a completed handshake.
        val maxAttempts = 2
        for (attempt in 1..maxAttempts) {
            try {
                val t0 = System.currentTimeMillis()
                // A failing stop is ignored; the start that follows is what decides the attempt.
                runCatching { NativeAwg.stopAwg() }
                val dupFd = ParcelFileDescriptor.dup(pfd.fileDescriptor)
                val rc = NativeAwg.startAwg(this, dupFd.detachFd(), activeUapiConfig, activeServerPubHex)
                if (rc != 0) {
                    appendAwgLog("[AWG-REKEY#$attempt] ($reason) startAwg failed rc=$rc err=${NativeAwg.getLastError()}")
                } else {
                    var s = readWgStats()
                    var polls = 0
                    // 14 polls of 100 ms each. Two attempts can therefore block the executor for
                    // roughly 3 s plus engine start time.
                    val attemptBudgetPolls = 14 // ~1.4s hard cap per attempt
                    while (polls < attemptBudgetPolls) {
                        // A handshake counts as done only when the engine reports a handshake time
                        // and at least 92 bytes received; the probe paths use the same test.
                        if (s.lastHandshakeSec > 0 && s.rxBytes >= 92L) {
                            // Measured from before the engine stop, so it includes restart time.
                            // Example: 3 ms becomes 8, and 3,000 ms becomes 2,500.
                            measuredHandshakeRttMs = (System.currentTimeMillis()-t0).toInt().coerceIn(8,2500)
                            val successNow = System.currentTimeMillis()
                            prevProbeRxBytes = s.rxBytes
                            prevProbeTxBytes = s.txBytes
                            prevProbeHandshakeSec = s.lastHandshakeSec
                            // Both probe and watchdog baselines move to the post-restart counters.
                            // Later deltas then count only traffic after this handshake.
                            watchdogPrevRx = s.rxBytes
                            watchdogPrevTx = s.txBytes
                            lastAliveConfirmedMs = successNow
                            lastRxAdvanceMs = successNow
                            netSwitchedSinceAlive = false
                            healIpcRunningIfNeeded()
                            appendAwgLog("[AWG-REKEY#$attempt] ($reason) OK in ${measuredHandshakeRttMs}ms rx=${s.rxBytes}")
                            return Pair(true, s)
                        }
                        Thread.sleep(100); polls++
                        s = readWgStats()
                    }
                }
            } catch (t: Throwable) {
                appendAwgLog("[AWG-REKEY#$attempt] ($reason) exception: ${t.message}")
            }
        }
        appendAwgLog("[AWG-REKEY] ($reason) FAILED after 2 attempts")
        // On failure, the latest counters are still returned so callers can report tx/rx in their
        // error text.
        return Pair(false, readWgStats())
    }

    /**
     * Bounded handshake check via wg-go last_handshake_time_sec.
     *
     * – First-pair path: brief fast confirm, with one fast rekey on no reply
     * – Subsequent probes: rx_bytes / handshake progress check, in-place rekey when stale.
     */
    private fun runDeepWgProbe(probeId: Long, preVpnIp: String, forceFresh: Boolean = false, forceRekey: Boolean = false) {
        // The descriptor is captured before the transport wait, then both are checked together
        // after it.
        val pfd0 = tunPfd
        var transportWaited = 0
        // Waits up to 10 × 80 ms for the OS to report the VPN transport, then fails the probe if
        // it is still missing.
        while (transportWaited < 10 && !VpnIpcStore.hasActiveOsVpnTransport(this)) {
            Thread.sleep(80)
            transportWaited++
        }
        if (pfd0 == null || !pfd0.fileDescriptor.valid() || !VpnIpcStore.hasActiveOsVpnTransport(this)) {
            appendAwgLog("[AWG-PROBE] FAIL: TUN FD closed or no TRANSPORT_VPN")
            TunnelConnectivityVerifier.publishProbeResult(
                this, probeId, false, 0, "",
                false, "TUN дескриптор закрыт")
            return
        }
        // The first-pair path is used when the caller sends a pre-VPN IP or no handshake has been
        // confirmed since start. forceRekey always takes the liveness path.
        val isFirstPair = !forceRekey && (preVpnIp.isNotBlank() || lastAliveConfirmedMs == 0L)
        val endpointIp = lastResolvedEp.substringBefore(":").trim()
        val protoLabel = currentProtoName.uppercase(Locale.US)

        // ── FIRST PAIR PATH: standard confirm ──
        if (isFirstPair) {
            // Polls up to 13 × 120 ms (about 1.56 s) and returns the last counters read, whether
            // or not a handshake was seen.
            fun pollInitHandshake(): WgCounters {
                var w = readWgStats()
                var polls = 0
                while (polls < 13) {
                    if (w.lastHandshakeSec > 0 && w.rxBytes >= 92L) break
                    Thread.sleep(120); w = readWgStats(); polls++
                }
                return w
            }
            val polled = pollInitHandshake()
            // Fast re-handshake when the first handshake got no reply
            var finalCounters = polled
            if (polled.lastHandshakeSec == 0L || polled.rxBytes < 92L) {
                appendAwgLog("[AWG-INIT-RETRY] No reply to 1st UDP packet in 1.5s (tx=${polled.txBytes}) -> firing fast 2nd handshake")
                // One in-place rekey is tried when the initial handshake got no reply. Its
                // counters replace the polled ones for the verdict.
                finalCounters = rekeyAwgInPlaceSync("init_fast_retry").second
            }
            val finalAlive = finalCounters.lastHandshakeSec > 0 && finalCounters.rxBytes >= 92L
            if (finalAlive) {
                val endedNow = System.currentTimeMillis()
                // Example: the engine started at 10,000 ms and liveness was confirmed at 11,200
                // ms, giving 1,200 ms. Without a start time the value falls back to 45 ms.
                val started = if (engineStartedAtMs > 0) engineStartedAtMs else endedNow - 45
                measuredHandshakeRttMs = (endedNow - started).toInt().coerceIn(8, 4200)
                prevProbeRxBytes = finalCounters.rxBytes
                prevProbeTxBytes = finalCounters.txBytes
                prevProbeHandshakeSec = finalCounters.lastHandshakeSec
                watchdogPrevRx = finalCounters.rxBytes
                watchdogPrevTx = finalCounters.txBytes
                lastAliveConfirmedMs = endedNow
                lastRxAdvanceMs = endedNow
                netSwitchedSinceAlive = false
            }
            appendAwgLog("[AWG-INIT-PROBE] ok=$finalAlive rtt=${measuredHandshakeRttMs}ms hs=${finalCounters.lastHandshakeSec} tx=${finalCounters.txBytes} rx=${finalCounters.rxBytes}")
            val err = if (!finalAlive)
                "$protoLabel: нет UDP-ответа рукопожатия от $lastResolvedEp (tx=${finalCounters.txBytes} Б, rx=${finalCounters.rxBytes} Б)"
                else ""
            TunnelConnectivityVerifier.publishProbeResult(
                this, probeId, finalAlive,
                if (finalAlive) measuredHandshakeRttMs else 0,
                if (finalAlive && endpointIp != preVpnIp.trim()) endpointIp else "",
                finalAlive, err,
                finalCounters.rxBytes, finalCounters.txBytes, finalCounters.lastHandshakeSec)
            return
        }

        // ── LIVENESS PATH: counters since the previous probe decide whether to rekey ──
        val nowMs = System.currentTimeMillis()
        val nowSec = nowMs / 1000L
        val st = readWgStats()
        // Deltas are clamped to 0 when the counters drop below the previous probe's values.
        val deltaRx = (st.rxBytes - prevProbeRxBytes).coerceAtLeast(0)
        val deltaTx = (st.txBytes - prevProbeTxBytes).coerceAtLeast(0)
        val hsTicked = st.lastHandshakeSec > prevProbeHandshakeSec
        // Baselines advance before the rekey decision. A successful rekey then overwrites them
        // with the post-restart counters.
        prevProbeRxBytes = st.rxBytes
        prevProbeTxBytes = st.txBytes
        prevProbeHandshakeSec = st.lastHandshakeSec
        // Default verdict when no rekey happens: any past handshake with at least 92 bytes
        // received counts as alive, even without new traffic.
        var alive = st.lastHandshakeSec > 0 && st.rxBytes >= 92L
        var errOut = ""
        var counters = st
        // If RX grew or the handshake ticked (and no rekey was forced), the tunnel is alive.
        if (!forceRekey && (deltaRx > 0 || hsTicked)) {
            lastRxAdvanceMs = nowMs
            lastAliveConfirmedMs = nowMs
            netSwitchedSinceAlive = false
        } else {
            // Example: nowSec = 1,000 and a handshake at 840 gives an age of 160 s, which exceeds
            // 155, so the tunnel is rekeyed.
            val handshakeStale = st.lastHandshakeSec <= 0 || nowSec - st.lastHandshakeSec > 155L
            // The time-based rekey applies only to forced-fresh probes. It needs more than 15 s
            // without RX and more than 2.5 s since the last rekey.
            val timeToRekey = forceFresh && (nowMs - lastRxAdvanceMs > 15_000L) && (nowMs - lastRekeyAtMs > 2500L)
            // At least 600 bytes sent since the last probe with nothing received is treated as a
            // one-way blackhole.
            val txOnly = deltaTx >= 600L && deltaRx == 0L
            val needsRekey = forceRekey || netSwitchedSinceAlive || timeToRekey || handshakeStale || txOnly
            if (needsRekey) {
                val res = rekeyAwgInPlaceSync("probe_verify")
                alive = res.first; counters = res.second
                if (!alive) errOut = "$protoLabel: деградация или блокировка UDP-канала ($lastResolvedEp)"
            }
        }
        // When alive, the current wall-clock second is reported as the handshake time, not the
        // engine's own handshake timestamp.
        val hsSec = if (alive) System.currentTimeMillis() / 1000L else 0L
        TunnelConnectivityVerifier.publishProbeResult(this, probeId, alive,
            if (alive) measuredHandshakeRttMs else 0,
            if (alive) endpointIp else "",
            alive, errOut, counters.rxBytes.coerceAtLeast(if (alive) 128L else 0L), counters.txBytes, hsSec)
    }

    private data class WgCounters(val lastHandshakeSec: Long, val rxBytes: Long, val txBytes: Long)
    /**
     * Parses the engine's key=value dump. A missing or unparsable value reads as 0, and any
     * exception yields all zeros. Every liveness test therefore treats a read failure as "no
     * handshake".
     */
    private fun readWgStats(): WgCounters {
        return try {
            var sec = 0L; var rx = 0L; var tx = 0L
            NativeAwg.getConfig().orEmpty().lines().forEach { line ->
                when {
                    line.startsWith("last_handshake_time_sec=") -> sec = line.substringAfter("=").trim().toLongOrNull() ?: 0L
                    line.startsWith("rx_bytes=") -> rx = line.substringAfter("=").trim().toLongOrNull() ?: 0L
                    line.startsWith("tx_bytes=") -> tx = line.substringAfter("=").trim().toLongOrNull() ?: 0L
                }
            }
            WgCounters(sec, rx, tx)
        } catch (_: Throwable) { WgCounters(0, 0, 0) }
    }

    /**
     * State is read before stopping so -2 is published only when the stored mode is this service's
     * "wg". Another mode's state is left untouched. Queued like a stop, so a start or rekey that is
     * partway through ends first and cannot restart the engine or keep a TUN after the teardown.
     */
    override fun onRevoke() {
        executor.execute {
            val st = VpnIpcStore.readState(this)
            stopEngine(false)
            if (st.optString("mode") == "wg") VpnIpcStore.updateState(
                this, null, VpnIpcStore.STATE_REVOKED, "", null, false, false, true, "Системное разрешение защиты было отозвано")
            stopForeground(true)
            stopSelf()
            super.onRevoke()
        }
    }

    /**
     * Every start failure tears down whatever was built, publishes -1 (or -2 when revoked) with
     * the message, and ends the service.
     */
    private fun failStart(reqId: Long, message: String, revoked: Boolean = false) {
        Log.e(TAG, "AWG start failed: $message")
        appendAwgLog("[AWG-FAIL] $message")
        stopEngine(false)
        VpnIpcStore.updateState(this, reqId, if (revoked) VpnIpcStore.STATE_REVOKED else VpnIpcStore.STATE_ERROR, "wg", currentProtoName, false, false, revoked, message)
        stopForeground(true)
        stopSelf()
    }

    private fun stopEngine(publishState: Boolean) {
        // The config is cleared before the engine stops, so watchdog ticks, wake checks and
        // network callbacks bail out instead of restarting it.
        activeUapiConfig = ""
        activeServerPubHex = ""
        // The engine is stopped before the TUN is closed, and failures in either step are ignored
        // so the field is always cleared.
        runCatching { NativeAwg.stopAwg() }
        runCatching { tunPfd?.close() }
        tunPfd = null
        // State 0 is published only when asked and only if the stored mode is still "wg".
        if (publishState && VpnIpcStore.readState(this).optString("mode") == "wg") {
            VpnIpcStore.updateState(this, null, VpnIpcStore.STATE_DISCONNECTED, "", null, false)
        }
    }

    override fun onDestroy() {
        // Cancelling the watchdog first and unregistering the receiver stop new work from being
        // queued. shutdownNow then drops queued work and interrupts any task still running, and
        // the engine is stopped once that task has ended, so the task cannot restart it after.
        stallWatchdogTask?.cancel(false)
        stallWatchdogTask = null
        try { unregisterReceiver(screenReceiver) } catch (_: Throwable) {}
        netBinder?.dispose()
        netBinder = null
        executor.shutdownNow()
        try { executor.awaitTermination(3, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        stopEngine(false)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AwgVpnService"
        /**
         * These action strings are matched in onStartCommand; any other action does nothing and
         * returns START_NOT_STICKY.
         */
        const val ACTION_START = "com.altano.vpn.AWG_START"
        const val ACTION_STOP = "com.altano.vpn.AWG_STOP"
        const val ACTION_PROBE = "com.altano.vpn.AWG_PROBE"
    }
}
