/*
 * Plays the Dart UI for the start and the tests (a stand-in, like the Flutter classes it drives):
 * it builds MainActivity in the host, listens on the event channel and sends method calls through
 * the Flutter stand-in's messenger, running the main looper until each answer arrives. It also
 * carries out what the system does for the start's words (consent dialog, tile, boot, revoke,
 * screen wake, installed apps, the physical network, install permission, notifications) and plays
 * the package installer that the app hands an APK to.
 */
package com.altano.vpn.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.provider.OpenableColumns
import android.service.quicksettings.Tile
import com.altano.vpn.MainActivity
import com.altano.vpn.VpnBootReceiver
import com.altano.vpn.ViniQuickTileService
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

class DartSide(consentGiven: Boolean = false) {
    /** What a method call answered: a success value, an error, or notImplemented. */
    data class Answer(val value: Any?, val error: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "not implemented"
            error != null -> "error $error"
            else -> "= ${show(value)}"
        }
    }

    val events = CopyOnWriteArrayList<Any?>()
    var onEvent: (Any?) -> Unit = {}
    val activity: MainActivity
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    init {
        // The consent dialog opens until the user allows it (ShadowVpnService keeps the answer).
        ShadowVpnService.setPrepareResult(if (consentGiven) null else Intent("com.android.vpndialogs.ConfirmDialog"))
        activity = controller.setup().get()
        messenger().listen("com.vinivpn/tunnel_events", null) { event -> events.add(event); onEvent(event) }
    }

    private fun messenger() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Sends a method call; onAnswer runs on the main thread when MainActivity answers. */
    fun send(method: String, args: Any?, onAnswer: (Answer) -> Unit) {
        messenger().send("com.vinivpn/tunnel", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = onAnswer(Answer(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onAnswer(Answer(null, "$errorCode: $errorMessage"))
            override fun notImplemented() = onAnswer(Answer(null, notImplemented = true))
        })
    }

    fun call(method: String, args: Any? = null, timeoutMs: Long = 40_000): Answer {
        var answer: Answer? = null
        send(method, args) { answer = it }
        AndroidHost.waitFor(timeoutMs) { answer != null }
        return answer ?: Answer(null, "no answer in ${timeoutMs / 1000} s")
    }

    /** Whether MainActivity waits for the consent dialog's answer. */
    fun dialogOpen() = ReflectionHelpers.getField<Any?>(activity, "pendingVpnPermissionResult") != null

    /** The user's answer to the VPN consent dialog that prepareVpn opened. */
    fun consent(allow: Boolean): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        AndroidHost.waitFor(200) { false }
        return true
    }

    /** Binds the tile, shows it, clicks it, and lets the launched activity reach MainActivity. */
    fun tile(): String {
        val tile = Robolectric.buildService(ViniQuickTileService::class.java).create().get()
        tile.onStartListening()
        val qs = tile.qsTile
        val shown = "${qs.label} ${if (qs.state == Tile.STATE_ACTIVE) "active" else "inactive"} (${qs.subtitle})"
        tile.onClick()
        val launched = shadowOf(activity.application).nextStartedActivity
        if (launched?.component?.className == MainActivity::class.java.name) controller.newIntent(launched)
        return shown
    }

    fun boot(action: String = Intent.ACTION_BOOT_COMPLETED) {
        VpnBootReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent(action))
    }

    /** The system withdraws the VPN from the service that holds the TUN. */
    fun revoke(): Boolean {
        val owner: VpnService = AndroidHost.vpnOwner() ?: return false
        owner.onRevoke()
        return true
    }

    fun wake() {
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    }

    fun idle(ms: Long) = AndroidHost.waitFor(ms) { false }

    /** An app with that label and a launcher activity is installed. */
    fun app(packageName: String, label: String) {
        val pm = shadowOf(activity.packageManager)
        val info = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
        val launcher = ComponentName(packageName, "$packageName.MainActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The physical network becomes a new one of that type (wifi, cellular, ethernet) or goes (none).
     * ShadowConnectivityManager keys networks by their legacy type and posts onLost, onAvailable
     * and onCapabilitiesChanged to the callbacks whose request the capabilities now (un)match.
     */
    fun network(type: String): Boolean {
        val network = when (type) {
            "wifi" -> NetworkCapabilities.TRANSPORT_WIFI to ConnectivityManager.TYPE_WIFI
            "cellular" -> NetworkCapabilities.TRANSPORT_CELLULAR to ConnectivityManager.TYPE_MOBILE
            "ethernet" -> NetworkCapabilities.TRANSPORT_ETHERNET to ConnectivityManager.TYPE_ETHERNET
            "none" -> null
            else -> return false
        }
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val old = cm.activeNetwork
        shadowOf(cm).setActiveNetworkInfo(null)
        old?.let { shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance()) }
        if (network != null) {
            val (transport, legacyType) = network
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, legacyType, 0, true, true))
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // NOT_VPN, TRUSTED and NOT_RESTRICTED are there from the start, as on a physical network.
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        return true
    }

    /** The user allows installs from this app in the settings screen and comes back. */
    fun allowInstalls() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
    }

    /** What the status bar shows: each running service's foreground notification, then the posted ones. */
    fun notifications(): List<String> {
        val foreground = AndroidHost.runningServices().mapNotNull { shadowOf(it).lastForegroundNotification }
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        return (foreground + posted).distinct().map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                if (it in foreground) " (foreground)" else ""
        }
    }

    /**
     * The system's package installer: takes each APK the app handed over (other started
     * activities stay for the words that read them) and reads it through its content URI.
     */
    fun installer(): List<String> {
        val started = ReflectionHelpers.getField<MutableList<Intent>>(shadowOf(ShadowInstrumentation.getInstrumentation()), "startedActivities")
        val apks = started.filter { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }
        started.removeAll(apks)
        val resolver = activity.contentResolver
        return apks.map { intent ->
            val uri = intent.data!!
            runCatching {
                val (name, size) = resolver.query(uri, null, null, null, null)!!.use { c ->
                    c.moveToFirst()
                    c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE))
                }
                val read = resolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() }
                "installer: $name, $read bytes${if (read != size) " (query: $size)" else ""}, ${resolver.getType(uri)}"
            }.getOrElse { "installer: cannot read $uri: $it" }
        }
    }

    companion object {
        /** The Map/List form the Dart side sends, from JSON text. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        fun show(value: Any?): String = when (value) {
            is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }).toString()
            is List<*> -> JSONArray(value).toString()
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}
