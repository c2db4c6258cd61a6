/*
 * Connects a Flutter UI to the app's VPN engine services. A method channel takes commands and an
 * event channel pushes state and network/wake events back to Dart. Long operations run on a cached
 * thread pool: they send intents to separate services, then poll VpnIpcStore until the entry
 * tagged with their own request id reports success, reports failure or a deadline passes. Results
 * from that background work go back through the main-thread handler. The broadcast receivers and
 * the default-network callback registered in onCreate feed the event sink and complete tunnel
 * probes; onDestroy unregisters them, and reqSeq supplies the ids that pair each command with its
 * reply.
 */
package com.altano.vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Both channel names must be spelled identically on the Dart side, or calls and events
         * never reach this class.
         */
        private const val METHOD_CHANNEL = "com.vinivpn/tunnel"
        private const val EVENT_CHANNEL = "com.vinivpn/tunnel_events"
        /**
         * Used only to recognise the VPN consent dialog's result in onActivityResult; any other
         * request code falls through to the superclass.
         */
        private const val REQ_PREPARE_VPN = 7041
    }

    /**
     * Set in onListen and cleared in onCancel. Every emit is posted to the main thread and
     * null-checked there, so events produced while Flutter isn't listening are dropped.
     */
    @Volatile private var eventSink: EventChannel.EventSink? = null
    /**
     * Raised by onNewIntent when a quick-settings tile reaches an already running activity;
     * consumeQuickTileToggle reads it and resets it.
     */
    @Volatile private var pendingQsToggle = false
    /**
     * Holds an APK path while the user is sent to grant unknown-source installs; onResume retries
     * the install once that permission is present.
     */
    @Volatile private var pendingInstallApkPath: String? = null
    /**
     * Kept so onDestroy can unregister the same callback instance that onCreate registered.
     */
    private var mainNetCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds the Flutter result of the one VPN consent dialog in flight; a second prepareVpn call
     * while it is set gets a BUSY error instead of opening another dialog.
     */
    private var pendingVpnPermissionResult: MethodChannel.Result? = null

    /**
     * The last network type sent to Flutter. onAvailable and onCapabilitiesChanged emit only when
     * the detected type differs from it, while onLost and screen wake always emit. It starts as
     * "unknown".
     */
    @Volatile private var lastBroadcastNetType: String = "unknown"

    /**
     * Screen-on and user-unlock broadcasts both become a network_or_wake event with reason
     * "screen_wake".
     */
    private val screenWakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            if (action == Intent.ACTION_SCREEN_ON || action == Intent.ACTION_USER_PRESENT) {
                emitNetworkOrWakeSignal(reason = "screen_wake")
            }
        }
    }

    /**
     * A cached pool gives each blocking wait, up to 20 s for a probe, its own thread, so a slow
     * call does not delay the others queued behind it.
     */
    private val bgExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Seeded with the wall clock so ids keep rising across activity instances, which makes it
     * unlikely that a reqId left in the shared state by an earlier run equals a new one. Every id
     * comes from incrementAndGet, so none is 0.
     */
    private val reqSeq = AtomicLong(System.currentTimeMillis())
    /**
     * Maps each probe id to its latch and result slot. probeTunnelDetailedSync adds the entry
     * before sending the probe and removes it in finally; ipcReceiver fills it.
     */
    private val pendingProbes = ConcurrentHashMap<Long, Pair<CountDownLatch, AtomicReference<JSONObject>>>()

    /**
     * Registered in onCreate with the INTERNAL_IPC permission, so only senders holding that
     * permission are delivered here.
     */
    private val ipcReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val receivedIntent = intent ?: return
            when (receivedIntent.action) {
                TunnelConnectivityVerifier.ACTION_PROBE_RESULT -> {
                    // A missing extra or unparsable JSON drops the broadcast without touching any
                    // pending probe.
                    val responseJson = receivedIntent.getStringExtra("probe_json") ?: return
                    val parsed = try { JSONObject(responseJson) } catch (_: Throwable) { return }
                    // A reply whose id has no entry is ignored. That includes a missing probeId,
                    // which becomes 0 and never matches, and a reply that arrives after its waiter
                    // timed out and removed the entry.
                    val probeId = parsed.optLong("probeId", 0L)
                    pendingProbes[probeId]?.let { (latch, store) ->
                        store.set(parsed)
                        // The result is stored before the countdown. Actions before countDown
                        // happen-before a successful await returns, so the waiting thread reads
                        // the reply and not the empty placeholder.
                        latch.countDown()
                    }
                }
                VpnIpcStore.ACTION_STATE_CHANGED -> {
                    val stateJson = receivedIntent.getStringExtra("state_json") ?: return
                    // State broadcasts are converted as-is and forwarded to Flutter on the main
                    // thread.
                    val dataMap = jsonToMap(JSONObject(stateJson))
                    mainHandler.post { eventSink?.success(dataMap) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A tile launch is recognised either by its action or by the qs_toggle extra; either one
        // is enough.
        val fromTile = intent.action == "com.altano.vpn.ACTION_QS_TOGGLE" || intent.getBooleanExtra("qs_toggle", false)
        if (fromTile) pendingQsToggle = true
    }

    /**
     * Detection runs on the pool. lastBroadcastNetType is updated before the post, so later
     * callbacks compare against the newest emitted type. Example payload: event "network_or_wake",
     * reason "net_lost", networkType "lte", ts in epoch milliseconds.
     */
    private fun emitNetworkOrWakeSignal(reason: String) {
        bgExecutor.execute {
            val type = detectNetworkType()
            lastBroadcastNetType = type
            val payload = mapOf(
                "event"        to "network_or_wake",
                "reason"       to reason,
                "networkType"  to type,
                "ts"           to System.currentTimeMillis()
            )
            mainHandler.post { eventSink?.success(payload) }
        }
    }

    /**
     * Runs when the user returns, for example from the unknown-sources settings screen.
     */
    override fun onResume() {
        super.onResume()
        val pendingPath = pendingInstallApkPath
        if (pendingPath != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The path is cleared before relaunching so a later resume does not open the installer
            // again. If permission is still missing, the path stays and the next resume checks
            // again.
            if (packageManager.canRequestPackageInstalls()) {
                pendingInstallApkPath = null
                launchApkPackageInstaller(pendingPath)
            }
        }
    }

    /**
     * Returns "FILE_INVALID", "NEED_PERMISSION", "LAUNCHED" or "ERROR: <message>". The file must
     * exist and be at least 1,000,000 bytes, so an empty path or a 500 KB partial download gives
     * FILE_INVALID.
     */
    private fun launchApkPackageInstaller(absoluteApkPath: String): String {
        val file = File(absoluteApkPath)
        if (!file.exists() || file.length() < 1_000_000L) return "FILE_INVALID"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                // Stored before the settings screen opens so onResume can finish the install after
                // the user grants permission.
                pendingInstallApkPath = absoluteApkPath
                return try {
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:$packageName")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(settingsIntent)
                    "NEED_PERMISSION"
                } catch (e: Throwable) { "ERROR: ${e.message}" }
            }
        }

        return try {
            // Points at a content provider with authority "<package>.apkprovider" and the file's
            // name under "update". The read-grant flag lets the installer open that URI.
            val contentUri = Uri.parse("content://${packageName}.apkprovider/update/${file.name}")
            val handoverIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(handoverIntent)
            "LAUNCHED"
        } catch (e: Throwable) { "ERROR: ${e.message}" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wake-receiver and network-callback failures are swallowed, which leaves only those
        // events disabled. The IPC receiver registration below isn't wrapped in a try.
        try {
            val wakeFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            registerReceiver(screenWakeReceiver, wakeFilter)
        } catch (_: Throwable) {}

        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Runs on the connectivity callback thread. The type is detected here only to
                // decide whether an emit is needed; the emit detects it again on the pool.
                override fun onAvailable(network: Network) {
                    val type = detectNetworkType()
                    if (type != lastBroadcastNetType) emitNetworkOrWakeSignal(reason = "net_available")
                }
                override fun onLost(network: Network) { emitNetworkOrWakeSignal(reason = "net_lost") }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    val type = detectNetworkType()
                    if (type != lastBroadcastNetType) emitNetworkOrWakeSignal(reason = "net_caps_changed")
                }
            }
            // Tracks the system default network. If the ConnectivityManager is null the callback
            // is still stored, and onDestroy skips unregistering it because the manager is null
            // there too.
            cm?.registerDefaultNetworkCallback(cb)
            mainNetCallback = cb
        } catch (_: Throwable) {}

        val ipcFilter = IntentFilter().apply {
            addAction(VpnIpcStore.ACTION_STATE_CHANGED)
            addAction(TunnelConnectivityVerifier.ACTION_PROBE_RESULT)
        }
        // From API 33 the receiver also gets RECEIVER_NOT_EXPORTED. Both branches require the
        // sender to hold the INTERNAL_IPC permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                ipcReceiver,
                ipcFilter,
                VpnIpcStore.PERM_INTERNAL_IPC,
                null,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(ipcReceiver, ipcFilter, VpnIpcStore.PERM_INTERNAL_IPC, null)
        }
    }

    override fun onDestroy() {
        // Each unregister has its own try, so one failing step doesn't skip the next ones.
        try { unregisterReceiver(ipcReceiver) } catch (_: Throwable) {}
        try { unregisterReceiver(screenWakeReceiver) } catch (_: Throwable) {}
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (mainNetCallback != null && cm != null) {
                cm.unregisterNetworkCallback(mainNetCallback!!)
            }
        } catch (_: Throwable) {}
        mainNetCallback = null
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, sink: EventChannel.EventSink?) {
                // The sink is stored first, then a snapshot of the stored state is sent, so a new
                // listener starts from the current state instead of waiting for the next
                // broadcast.
                eventSink = sink
                bgExecutor.execute {
                    val snapMap = jsonToMap(VpnIpcStore.readState(applicationContext))
                    mainHandler.post { eventSink?.success(snapMap) }
                }
            }
            override fun onCancel(args: Any?) { eventSink = null }
        })

        // Runs on the main thread. Cheap calls answer inline; blocking ones move to the pool and
        // post their answer back. Each Flutter result must be answered exactly once.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "getInstalledApps" -> {
                    bgExecutor.execute {
                        // Label lookups for every installed package are slow, so this runs off the
                        // main thread.
                        val apps = loadLaunchableApps()
                        mainHandler.post { result.success(apps) }
                    }
                }
                "getNetworkType" -> result.success(detectNetworkType())
                "isWifiConnected" -> result.success(detectNetworkType() == "wifi")
                "getApkUpdateCachePath" -> {
                    bgExecutor.execute {
                        // Creates cache/updates if needed and deletes every .apk already in it,
                        // ignoring delete failures. It returns the path for a fixed file name and
                        // does not create that file.
                        val dir = File(applicationContext.cacheDir, "updates")
                        if (!dir.exists()) dir.mkdirs()
                        dir.listFiles()?.forEach { old -> if (old.name.endsWith(".apk")) try { old.delete() } catch (_: Throwable) {} }
                        val target = File(dir, "vinilink-update.apk")
                        mainHandler.post { result.success(target.absolutePath) }
                    }
                }
                "getHardwareFingerprint" -> result.success(computePersistentHardwareFingerprint(applicationContext))
                "getDeviceModelName" -> {
                    // If the model already starts with the manufacturer (case-insensitive, root
                    // locale), the model is used alone. Manufacturer "Maker" with model "Maker X1"
                    // gives "Maker X1"; with model "X1" it gives "Maker X1". An empty manufacturer
                    // always matches, so the model is returned alone.
                    val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
                    val modelRaw = Build.MODEL?.trim() ?: "Android"
                    val modelLower = modelRaw.lowercase(Locale.ROOT)
                    val manufacturerLower = manufacturer.lowercase(Locale.ROOT)
                    val modelName = if (modelLower.startsWith(manufacturerLower)) modelRaw else "$manufacturer $modelRaw".trim()
                    result.success(if (modelName.isEmpty()) "Android Smartphone" else modelName)
                }
                "getVpnState" -> {
                    bgExecutor.execute {
                        val snapMap = jsonToMap(VpnIpcStore.readState(applicationContext))
                        mainHandler.post { result.success(snapMap) }
                    }
                }
                "consumeQuickTileToggle" -> {
                    // Поддержка обоих условий попадания
                    val hasActionAttr = intent?.action == "com.altano.vpn.ACTION_QS_TOGGLE"
                    val hasExtraAttr  = intent?.getBooleanExtra("qs_toggle", false) == true
                    val fromTile = hasActionAttr || hasExtraAttr

                    if (fromTile) {
                        // The tile markers are cleared from the current intent so a later call
                        // doesn't report the same launch again.
                        intent?.action = ""
                        intent?.removeExtra("qs_toggle")
                    }
                    // True if either source saw a tile launch; the flag is reset so each launch is
                    // reported once.
                    val out = pendingQsToggle || fromTile
                    pendingQsToggle = false
                    result.success(out)
                }
                "installApk" -> {
                    // A missing or non-string path becomes an empty string, which the installer
                    // check rejects as FILE_INVALID.
                    val path = (call.arguments as? Map<*, *>)?.get("path") as? String
                    result.success(launchApkPackageInstaller(path?.trim().orEmpty()))
                }
                "prepareXrayAdminLog" -> {
                    // Empties three log files in noBackupFilesDir, ignoring write failures, and
                    // returns the xray_admin.log path.
                    bgExecutor.execute {
                        val dir = applicationContext.noBackupFilesDir
                        val file = File(dir, "xray_admin.log")
                        try { file.writeText("", Charsets.UTF_8) } catch (_: Throwable) {}
                        try { File(dir, "xray_service.log").writeText("", Charsets.UTF_8) } catch (_: Throwable) {}
                        try { File(dir, "awg_admin.log").writeText("", Charsets.UTF_8) } catch (_: Throwable) {}
                        mainHandler.post { result.success(file.absolutePath) }
                    }
                }
                "getLastEngineError" -> {
                    bgExecutor.execute {
                        // The stored "error" field, or an empty string when there is none.
                        val err = VpnIpcStore.readState(applicationContext).optString("error", "")
                        mainHandler.post { result.success(err) }
                    }
                }
                "getNativeDebugDump" -> {
                    bgExecutor.execute {
                        // Trims the log and keeps its last max characters behind a marker line. A
                        // 10,000-character log with max 4000 yields the marker plus the final 4000
                        // characters. A missing or unreadable file gives "".
                        fun readTail(name: String, max: Int): String {
                            val f = File(applicationContext.noBackupFilesDir, name)
                            if (!f.exists()) return ""
                            return try {
                                val t = f.readText(Charsets.UTF_8).trim()
                                if (t.length > max) "...(обрезано)...\n" + t.takeLast(max) else t
                            } catch (_: Throwable) { "" }
                        }
                        val dump = mapOf(
                            "ipcState"      to VpnIpcStore.readState(applicationContext).toString(),
                            "awgLog"        to readTail("awg_admin.log", 4000),
                            "xrayServiceLog" to readTail("xray_service.log", 3000),
                            "xrayCoreLog"   to readTail("xray_admin.log", 6000)
                        )
                        mainHandler.post { result.success(dump) }
                    }
                }
                "prepareVpn" -> {
                    // A null intent means consent is already granted, so the call answers true at
                    // once. Otherwise the dialog opens and onActivityResult answers.
                    val prepareIntent = VpnService.prepare(this)
                    if (prepareIntent == null) result.success(true)
                    else {
                        if (pendingVpnPermissionResult != null) {
                            result.error("BUSY", "Запрос разрешения VPN уже открыт", null)
                            return@setMethodCallHandler
                        }
                        pendingVpnPermissionResult = result
                        @Suppress("DEPRECATION") startActivityForResult(prepareIntent, REQ_PREPARE_VPN)
                    }
                }
                "startXray" -> {
                    // Non-map arguments become an empty map and are forwarded to the service as
                    // JSON.
                    val argsMap = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                    bgExecutor.execute {
                        val started = startEngineVerifiedSync(isXray = true, argsMap = argsMap)
                        mainHandler.post { result.success(started) }
                    }
                }
                "startWireGuard" -> {
                    val argsMap = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                    bgExecutor.execute {
                        val started = startEngineVerifiedSync(isXray = false, argsMap = argsMap)
                        mainHandler.post { result.success(started) }
                    }
                }
                "enableKillSwitch" -> {
                    val argsMap = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                    bgExecutor.execute {
                        val outcome = activateKillSwitchVerifiedSync(argsMap)
                        // Reduces the detailed map to its "ok" flag; the Detailed variant returns
                        // ok, tunFdValid, osVpnActive and error.
                        mainHandler.post { result.success(outcome["ok"] == true) }
                    }
                }
                "enableKillSwitchDetailed" -> {
                    val argsMap = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                    bgExecutor.execute {
                        val outcome = activateKillSwitchVerifiedSync(argsMap)
                        mainHandler.post { result.success(outcome) }
                    }
                }
                "disableKillSwitch" -> {
                    bgExecutor.execute {
                        // Answers true as soon as the stop intent is sent, without waiting for
                        // confirmation.
                        stopServiceQuietly(KillSwitchVpnService::class.java, KillSwitchVpnService.ACTION_DEACTIVATE)
                        mainHandler.post { result.success(true) }
                    }
                }
                "setPersistentKillSwitch" -> {
                    val args = call.arguments as? Map<*, *>
                    // Missing arguments fall back to disabled, split mode "all" and an empty app
                    // list.
                    val enabled = (args?.get("enabled") as? Boolean) ?: false
                    val splitMode = (args?.get("splitMode") as? String) ?: "all"
                    val vpnApps = (args?.get("vpnApps") as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
                    bgExecutor.execute {
                        VpnIpcStore.savePersistentKillSwitchPolicy(applicationContext, enabled, splitMode, vpnApps)
                        mainHandler.post { result.success(true) }
                    }
                }
                "stopTunnel" -> {
                    val argsMap = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                    // keepKillSwitch defaults to false, which means a full stop.
                    val keepKs = (argsMap["keepKillSwitch"] as? Boolean) ?: false
                    bgExecutor.execute {
                        val outcome = stopAllVerifiedSync(keepKillSwitch = keepKs, argsMap = argsMap)
                        mainHandler.post { result.success(outcome["ok"] == true) }
                    }
                }
                "stopTunnelDetailed" -> {
                    val argsMap = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                    val keepKs = (argsMap["keepKillSwitch"] as? Boolean) ?: false
                    bgExecutor.execute {
                        val outcome = stopAllVerifiedSync(keepKillSwitch = keepKs, argsMap = argsMap)
                        mainHandler.post { result.success(outcome) }
                    }
                }
                "openSystemVpnSettings" -> {
                    try {
                        val vpnSettingsIntent = Intent(Settings.ACTION_VPN_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        // Answers false when no activity handles the VPN settings intent or the
                        // start throws.
                        startActivity(vpnSettingsIntent)
                        result.success(true)
                    } catch (_: Throwable) { result.success(false) }
                }
                "probeTunnel" -> {
                    val argsMap = call.arguments as? Map<*, *>
                    val preVpnIp = argsMap?.get("preVpnIp") as? String ?: ""
                    bgExecutor.execute {
                        val probeOutMap = probeTunnelDetailedSync(preVpnIp)
                        mainHandler.post { result.success(probeOutMap["ok"] == true) }
                    }
                }
                "probeTunnelDetailed" -> {
                    val argsMap = call.arguments as? Map<*, *>
                    val preVpnIp = argsMap?.get("preVpnIp") as? String ?: ""
                    // forceFresh and forceRekey default to false; the plain probeTunnel call never
                    // sets them.
                    val forceFresh = argsMap?.get("forceFresh") as? Boolean ?: false
                    val forceRekey = argsMap?.get("forceRekey") as? Boolean ?: false
                    bgExecutor.execute {
                        val probeOutMap = probeTunnelDetailedSync(preVpnIp, forceFresh, forceRekey)
                        mainHandler.post { result.success(probeOutMap) }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_PREPARE_VPN) {
            val callback = pendingVpnPermissionResult
            // The pending result is cleared before answering, so a new prepareVpn call can
            // proceed.
            pendingVpnPermissionResult = null
            val granted = resultCode == Activity.RESULT_OK
            // Success needs RESULT_OK and a second prepare check returning null, so a granted
            // dialog is confirmed against the system state.
            callback?.success(granted && VpnService.prepare(this) == null)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends KS_ACTIVATE with a new reqId, then polls every 80 ms for up to 3.5 s, about 43 reads.
     * Only state entries carrying this reqId are considered. Success needs state 2, a valid TUN
     * fd, killSwitchActive and an OS VPN transport. State -1 or -2 ends the wait with the stored
     * error, and otherwise the timeout map is returned.
     */
    private fun activateKillSwitchVerifiedSync(argsMap: Map<*, *>): Map<String, Any> {
        // Without VPN consent the service could not establish its interface, so the call fails
        // before sending anything.
        if (VpnService.prepare(applicationContext) != null) {
            return mapOf("ok" to false, "tunFdValid" to false, "osVpnActive" to false, "error" to "Разрешение VPN не выдано или было отозвано")
        }
        val reqId = reqSeq.incrementAndGet()
        val argsJson = mapToJsonObject(argsMap).toString()
        val intent = Intent(applicationContext, KillSwitchVpnService::class.java).apply {
            action = KillSwitchVpnService.ACTION_ACTIVATE
            putExtra("req_id", reqId)
            putExtra("args_json", argsJson)
        }
        // Started as a foreground service on API 26 and above; see startFgCompat.
        startFgCompat(intent)

        val deadline = System.currentTimeMillis() + 3500L
        while (System.currentTimeMillis() < deadline) {
            val ipc = VpnIpcStore.readState(applicationContext)
            if (ipc.optLong("reqId") == reqId) {
                val state = ipc.optInt("state")
                val tunFdValid = ipc.optBoolean("tunFdValid", false)
                val killSwitchActive = ipc.optBoolean("killSwitchActive", false)
                val osVpnActive = VpnIpcStore.hasActiveOsVpnTransport(applicationContext)
                if (state == VpnIpcStore.STATE_KILLSWITCH && tunFdValid && killSwitchActive && osVpnActive) {
                    return mapOf("ok" to true, "tunFdValid" to true, "osVpnActive" to true, "error" to "")
                }
                if (state == VpnIpcStore.STATE_REVOKED || state == VpnIpcStore.STATE_ERROR) {
                    return mapOf(
                        "ok" to false,
                        "tunFdValid" to false,
                        "osVpnActive" to osVpnActive,
                        "error" to ipc.optString("error", "Сбой активации Kill Switch")
                    )
                }
            }
            Thread.sleep(80)
        }
        return mapOf(
            "ok" to false,
            "tunFdValid" to false,
            "osVpnActive" to VpnIpcStore.hasActiveOsVpnTransport(applicationContext),
            "error" to "Таймаут подтверждения блокирующего TUN от KillSwitchVpnService"
        )
    }

    /**
     * Clears whichever engine could conflict, starts the requested engine under a new reqId, then
     * waits for that reqId to report it is up.
     */
    private fun startEngineVerifiedSync(isXray: Boolean, argsMap: Map<*, *>): Boolean {
        if (VpnService.prepare(applicationContext) != null) return false

        if (isXray) {
            // Before starting Xray, AWG is stopped, and the code waits up to 1.5 s, checking every
            // 60 ms, for the stored mode to leave "wg".
            stopServiceQuietly(AwgVpnService::class.java, AwgVpnService.ACTION_STOP)
            val awgStopDeadline = System.currentTimeMillis() + 1500L
            while (System.currentTimeMillis() < awgStopDeadline) {
                if (VpnIpcStore.readState(applicationContext).optString("mode") != "wg") break
                Thread.sleep(60)
            }

            // A leftover :xray or :tun process, or a stored mode of "xray", triggers a forced
            // reset before the new start.
            if (VpnIpcStore.isChildProcessAlive(applicationContext, ":xray") ||
                VpnIpcStore.isChildProcessAlive(applicationContext, ":tun") ||
                VpnIpcStore.readState(applicationContext).optString("mode") == "xray"
            ) {
                val resetReqId = reqSeq.incrementAndGet()
                stopServiceQuietly(TunWorkerService::class.java, TunWorkerService.ACTION_FORCE_RESET_TUN)
                runCatching {
                    val resetIntent = Intent(applicationContext, XrayVpnService::class.java).apply {
                        action = XrayVpnService.ACTION_FORCE_RESET
                        putExtra("req_id", resetReqId)
                    }
                    applicationContext.startService(resetIntent)
                }

                val resetDeadline = System.currentTimeMillis() + 1300L
                var resetAcked = false
                // Waits up to 1.3 s for the reset reply with this reset id, stopping early if the
                // :xray process is already gone. Only the error value "reset_killed" counts as an
                // acknowledgement.
                while (System.currentTimeMillis() < resetDeadline) {
                    val ipc = VpnIpcStore.readState(applicationContext)
                    if (ipc.optLong("reqId") == resetReqId) {
                        resetAcked = ipc.optString("error") == "reset_killed"
                        break
                    }
                    if (!VpnIpcStore.isChildProcessAlive(applicationContext, ":xray")) break
                    Thread.sleep(55)
                }

                if (resetAcked) {
                    // After an acknowledgement, waits up to 0.7 s more for both child processes to
                    // exit.
                    val killDeadline = System.currentTimeMillis() + 700L
                    while (System.currentTimeMillis() < killDeadline) {
                        if (!VpnIpcStore.isChildProcessAlive(applicationContext, ":xray") &&
                            !VpnIpcStore.isChildProcessAlive(applicationContext, ":tun")
                        ) break
                        Thread.sleep(55)
                    }
                }
                // A fixed pause after the reset before the new start is sent.
                Thread.sleep(90)
            }
        } else {
            // The WireGuard path runs the same reset but does not stop AWG first.
            if (VpnIpcStore.isChildProcessAlive(applicationContext, ":xray") ||
                VpnIpcStore.isChildProcessAlive(applicationContext, ":tun") ||
                VpnIpcStore.readState(applicationContext).optString("mode") == "xray"
            ) {
                val resetReqId = reqSeq.incrementAndGet()
                stopServiceQuietly(TunWorkerService::class.java, TunWorkerService.ACTION_FORCE_RESET_TUN)
                runCatching {
                    val resetIntent = Intent(applicationContext, XrayVpnService::class.java).apply {
                        action = XrayVpnService.ACTION_FORCE_RESET
                        putExtra("req_id", resetReqId)
                    }
                    applicationContext.startService(resetIntent)
                }

                val resetDeadline = System.currentTimeMillis() + 1300L
                while (System.currentTimeMillis() < resetDeadline) {
                    val ipc = VpnIpcStore.readState(applicationContext)
                    // Here the wait also ends as soon as the stored mode is no longer "xray", not
                    // only on the matching reply.
                    if (ipc.optLong("reqId") == resetReqId || ipc.optString("mode") != "xray") break
                    Thread.sleep(60)
                }
                Thread.sleep(80)
            }
        }

        val reqId = reqSeq.incrementAndGet()
        val argsJson = mapToJsonObject(argsMap).toString()
        val intent = if (isXray) {
            Intent(applicationContext, XrayVpnService::class.java).apply {
                action = XrayVpnService.ACTION_START
                putExtra("req_id", reqId)
                putExtra("args_json", argsJson)
            }
        } else {
            Intent(applicationContext, AwgVpnService::class.java).apply {
                action = AwgVpnService.ACTION_START
                putExtra("req_id", reqId)
                putExtra("args_json", argsJson)
            }
        }

        startFgCompat(intent)

        val expectedMode = if (isXray) "xray" else "wg"
        // Waits up to 8 s, polling every 85 ms. Success needs state 1, the expected mode, a valid
        // TUN fd and an OS VPN transport. State -1 or -2 fails at once.
        val deadline = System.currentTimeMillis() + 8000L
        while (System.currentTimeMillis() < deadline) {
            val ipc = VpnIpcStore.readState(applicationContext)
            if (ipc.optLong("reqId") == reqId) {
                val state = ipc.optInt("state")
                val reportedMode = ipc.optString("mode")
                val tunFdValid = ipc.optBoolean("tunFdValid", false)
                
                // Штатная проверка точки интерфейса ОС для Xray и Wireguard
                if (state == VpnIpcStore.STATE_RUNNING && reportedMode == expectedMode && tunFdValid && VpnIpcStore.hasActiveOsVpnTransport(applicationContext)) {
                    // The kill switch is deactivated only after the engine is confirmed, so it
                    // stays in place for the whole start attempt and is still running if the start
                    // fails or times out.
                    stopServiceQuietly(KillSwitchVpnService::class.java, KillSwitchVpnService.ACTION_DEACTIVATE)
                    return true
                }
                if (state == VpnIpcStore.STATE_REVOKED || state == VpnIpcStore.STATE_ERROR) return false
            }
            Thread.sleep(85)
        }
        return false
    }

    private fun probeTunnelDetailedSync(
        preVpnIp: String,
        forceFresh: Boolean = false,
        forceRekey: Boolean = false
    ): Map<String, Any> {
        // Probes run only when the stored snapshot shows state 1 with a valid TUN fd; the mode
        // from the same snapshot picks the target service.
        val stateBaseSnapshot = VpnIpcStore.readState(applicationContext)
        val mode = stateBaseSnapshot.optString("mode")
        val state = stateBaseSnapshot.optInt("state")
        if (state != VpnIpcStore.STATE_RUNNING || !stateBaseSnapshot.optBoolean("tunFdValid", false)) {
            return mapOf("ok" to false, "error" to "Движок VPN не запущен")
        }

        val probeReqId = reqSeq.incrementAndGet()
        val latch = CountDownLatch(1)
        val resultRef = AtomicReference<JSONObject>(JSONObject())
        // The entry is registered before the probe intent is sent, so a fast reply always finds
        // its latch.
        pendingProbes[probeReqId] = Pair(latch, resultRef)

        try {
            val probeIntent = if (mode == "wg") {
                Intent(applicationContext, AwgVpnService::class.java).apply {
                    action = AwgVpnService.ACTION_PROBE
                    putExtra("probe_id", probeReqId)
                    putExtra("pre_vpn_ip", preVpnIp)
                    putExtra("force_fresh", forceFresh)
                    putExtra("force_rekey", forceRekey)
                }
            } else if (mode == "xray") {
                Intent(applicationContext, XrayVpnService::class.java).apply {
                    action = XrayVpnService.ACTION_PROBE
                    putExtra("probe_id", probeReqId)
                    putExtra("pre_vpn_ip", preVpnIp)
                    putExtra("force_fresh", forceFresh)
                    putExtra("force_rekey", forceRekey)
                }
            } else {
                // This return is inside the try, so finally still removes the registered entry.
                return mapOf("ok" to false, "error" to "Неизвестный режим движка: $mode")
            }

            applicationContext.startService(probeIntent)
            // Blocks this pool thread for up to 20 s; the receiver's countDown releases it early.
            val responded = latch.await(20_000L, TimeUnit.MILLISECONDS)
            if (!responded) {
                return mapOf("ok" to false, "error" to "Таймаут сквозной проверки туннеля")
            }
            // Returns whatever keys the service put in its reply; probeTunnel reads only "ok".
            return jsonToMap(resultRef.get())
        } finally {
            // Removed on every path, so late replies are ignored and the map doesn't grow.
            pendingProbes.remove(probeReqId)
        }
    }

    /**
     * With keepKillSwitch, the kill switch is activated before the engines stop, and success also
     * requires the OS VPN transport to remain afterwards. Without it, the engines and the kill
     * switch are stopped and the code waits for the OS VPN transport to disappear.
     */
    private fun stopAllVerifiedSync(keepKillSwitch: Boolean, argsMap: Map<*, *>): Map<String, Any> {
        if (keepKillSwitch) {
            val ks = activateKillSwitchVerifiedSync(argsMap)
            stopChildEnginesSync()
            val ksReady = ks["ok"] == true && VpnIpcStore.hasActiveOsVpnTransport(applicationContext)
            return mapOf(
                "ok" to ksReady,
                "osVpnActive" to VpnIpcStore.hasActiveOsVpnTransport(applicationContext),
                "killSwitchHeld" to ksReady,
                "error" to if (!ksReady) (ks["error"]?.toString() ?: "Kill Switch не удержал TUN") else ""
            )
        }

        stopChildEnginesSync()
        stopServiceQuietly(KillSwitchVpnService::class.java, KillSwitchVpnService.ACTION_DEACTIVATE)
        // Polls every 100 ms for up to 2.5 s, about 25 checks.
        val deadline = System.currentTimeMillis() + 2500L
        var fullyStopped = false
        while (System.currentTimeMillis() < deadline) {
            if (!VpnIpcStore.hasActiveOsVpnTransport(applicationContext)) {
                fullyStopped = true
                break
            }
            Thread.sleep(100)
        }

        if (fullyStopped) {
            // Only a confirmed full stop records state 0 under a fresh request id; a timeout
            // leaves the stored state untouched.
            VpnIpcStore.updateState(applicationContext, reqSeq.incrementAndGet(), VpnIpcStore.STATE_DISCONNECTED, "", "", false, false, error = "")
        }
        return mapOf(
            "ok" to fullyStopped,
            "osVpnActive" to !fullyStopped,
            "killSwitchHeld" to false,
            "error" to if (!fullyStopped) "Системный интерфейс TRANSPORT_VPN ещё удерживается ОС" else ""
        )
    }

    /**
     * Sends stop to all three services, then waits up to 2 s, checking every 90 ms, for the stored
     * mode to be neither "wg" nor "xray". It returns after the deadline even if the mode never
     * changed.
     */
    private fun stopChildEnginesSync() {
        stopServiceQuietly(AwgVpnService::class.java, AwgVpnService.ACTION_STOP)
        stopServiceQuietly(XrayVpnService::class.java, XrayVpnService.ACTION_STOP)
        stopServiceQuietly(TunWorkerService::class.java, TunWorkerService.ACTION_STOP_TUN)
        val deadline = System.currentTimeMillis() + 2000L
        while (System.currentTimeMillis() < deadline) {
            val mode = VpnIpcStore.readState(applicationContext).optString("mode")
            if (mode != "wg" && mode != "xray") break
            Thread.sleep(90)
        }
    }

    private fun stopServiceQuietly(serviceClass: Class<*>, stopAction: String) {
        try {
            val intent = Intent(applicationContext, serviceClass).apply { action = stopAction }
            // The stop action is delivered through startService so the service runs its own
            // teardown. If that throws, stopService is tried as a fallback, and failures of both
            // are ignored.
            applicationContext.startService(intent)
        } catch (_: Throwable) {
            try { applicationContext.stopService(Intent(applicationContext, serviceClass)) } catch (_: Throwable) {}
        }
    }

    private fun startFgCompat(intent: Intent) {
        // startForegroundService requires the started service to call startForeground within the
        // platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.startForegroundService(intent)
        else applicationContext.startService(intent)
    }

    /**
     * Scans all networks, skipping VPN transports and those without internet capability, so the
     * tunnel doesn't hide the underlying link. Priority is ethernet, then wifi, then lte. Wi-Fi
     * plus cellular gives "wifi". An internet network with another transport gives "unknown", and
     * no usable network gives "none". A missing ConnectivityManager also gives "unknown".
     */
    private fun detectNetworkType(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
        var hasWifi = false
        var hasLte = false
        var hasEthernet = false
        var hasNetwork = false

        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) continue

            hasNetwork = true
            // Each network counts under its first matching transport only.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> hasEthernet = true
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> hasWifi = true
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> hasLte = true
            }
        }
        return when {
            hasEthernet -> "ethernet"
            hasWifi     -> "wifi"
            hasLte      -> "lte"
            hasNetwork  -> "unknown"
            else        -> "none"
        }
    }

    /**
     * Excludes this app itself. It keeps packages that have a launch intent or aren't system apps,
     * then sorts them by lower-cased label. Each entry holds packageName and appName.
     */
    private fun loadLaunchableApps(): List<Map<String, String>> {
        val pm = packageManager
        val installedApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.getInstalledApplications(0)
        }

        return installedApps.asSequence()
            .filter { app ->
                app.packageName != packageName &&
                    (pm.getLaunchIntentForPackage(app.packageName) != null ||
                        ((app.flags and ApplicationInfo.FLAG_SYSTEM) == 0))
            }
            .map { app ->
                mapOf("packageName" to app.packageName, "appName" to pm.getApplicationLabel(app).toString())
            }
            .sortedBy { it["appName"]?.lowercase(Locale.ROOT) ?: "" }
            .toList()
    }

    /**
     * A null map gives an empty object. Entries with null keys are skipped, a null value becomes
     * JSON null and nested maps are converted recursively. Null list elements are dropped, so [1,
     * null, 2] becomes [1, 2].
     */
    private fun mapToJsonObject(map: Map<*, *>?): JSONObject {
        val json = JSONObject()
        if (map == null) return json

        for ((rawKey, value) in map.entries) {
            val key = rawKey?.toString() ?: continue
            when (value) {
                null -> json.put(key, JSONObject.NULL)
                is Map<*, *> -> json.put(key, mapToJsonObject(value))
                is List<*> -> {
                    val arr = JSONArray()
                    value.forEach { if (it != null) arr.put(it) }
                    json.put(key, arr)
                }
                else -> json.put(key, value)
            }
        }
        return json
    }

    /**
     * Keys whose value is absent or JSON null are left out. Nested objects become maps
     * recursively, and arrays become lists in the same order holding the values opt returns.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val result = HashMap<String, Any>()
        val keys = json.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            if (value == null || value == JSONObject.NULL) continue

            val converted = when (value) {
                is JSONObject -> jsonToMap(value)
                is JSONArray -> {
                    val list = ArrayList<Any?>()
                    for (i in 0 until value.length()) {
                        list.add(value.opt(i))
                    }
                    list
                }
                else -> value
            }
            result[key] = converted
        }
        return result
    }
}

/*
 * Builds a stable device identifier from the Android ID, a MediaDrm device-unique ID and several
 * Build fields, and returns the HMAC-SHA256 of that string as lowercase hex. A source that throws
 * falls back to an empty string, so a result is still returned, built only from the sources that
 * worked.
 */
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
