/*
 * Plays the Dart UI for the start and the tests (a stand-in, like the Flutter classes it drives):
 * it builds MainActivity in the host, listens on the event channel and sends method calls through
 * the Flutter stand-in's messenger, running the main looper until each answer arrives. It also
 * carries out what the system does for the start's words (consent dialog, tile, boot, revoke,
 * screen wake).
 */
package com.altano.vpn.host

import android.app.Activity
import android.content.Intent
import android.net.VpnService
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
