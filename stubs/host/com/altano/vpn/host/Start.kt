/*
 * The start: runs MainActivity in the Robolectric host and reads lines from standard input as the
 * Dart UI would send them. `METHOD {json}` is a call on com.vinivpn/tunnel; allow, deny, tile,
 * boot, revoke, wake, app, network, installs and notifications stand for what the system or the
 * user does. Every event is printed as it arrives, and so is each APK the package installer reads.
 * It also runs the VPN server stand-in on 127.0.0.1 (port: the vpn.server.port setting).
 */
package com.altano.vpn.host

import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore().run(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        val eof = "\u0000eof"
        Thread({
            generateSequence { readlnOrNull() }.forEach { lines.put(it) }
            lines.put(eof)
        }, "stdin").apply { isDaemon = true }.start()
        VpnServerStandIn().use { server ->
            println("VPN server stand-in on ${server.endpoint}")
            val dart = DartSide()
            dart.onEvent = { println("event: ${DartSide.show(it)}") }
            println("ready: type METHOD {json}, or allow, deny, tile, boot, revoke, wake, app PACKAGE LABEL, network wifi|cellular|ethernet|none, installs, notifications")
            val words = setOf("allow", "deny", "tile", "boot", "revoke", "wake", "app", "network", "installs", "notifications")
            fun word(input: String) {
                val args = input.split(Regex("\\s+"), limit = 3)
                when (args[0]) {
                    "allow", "deny" -> println(if (dart.consent(input == "allow")) "consent dialog answered" else "no consent dialog is open")
                    "tile" -> println("tile: ${dart.tile()}")
                    "boot" -> { dart.boot(); dart.idle(300); println("BOOT_COMPLETED delivered") }
                    "revoke" -> { println(if (dart.revoke()) "onRevoke delivered" else "no VpnService holds a TUN"); dart.idle(300) }
                    "wake" -> { dart.wake(); dart.idle(300); println("SCREEN_ON delivered") }
                    "app" -> if (args.size < 3) println("usage: app PACKAGE LABEL") else { dart.app(args[1], args[2]); println("${args[1]} installed") }
                    "network" -> if (dart.network(args.getOrElse(1) { "" })) { dart.idle(300); println("network: ${args[1]}") } else println("usage: network wifi|cellular|ethernet|none")
                    "installs" -> { dart.allowInstalls(); dart.idle(300); println("installs allowed, MainActivity resumed") }
                    else -> dart.notifications().ifEmpty { listOf("none") }.forEach { println("notification: $it") }
                }
            }
            /** Handles one line; false at the end of input. */
            fun handle(line: String): Boolean {
                val input = line.trim()
                if (input == eof) return false
                if (input.isEmpty() || input.startsWith("#")) return true
                println("> $input")
                if (input.substringBefore(' ') in words) { word(input); dart.installer().forEach(::println); return true }
                val method = input.substringBefore(' ')
                val json = input.substringAfter(' ', "").trim()
                val args = try {
                    if (json.isEmpty()) null else DartSide.fromJson(JSONTokener(json).nextValue())
                } catch (e: Exception) {
                    println("bad JSON: ${e.message}"); return true
                }
                var answer: DartSide.Answer? = null
                dart.send(method, args) { answer = it }
                // Lines wait their turn, except while the consent dialog is open: only the user
                // ends that wait, so then each line typed is handled at once.
                while (answer == null) {
                    AndroidHost.waitFor(Long.MAX_VALUE / 4) { answer != null || (dart.dialogOpen() && lines.isNotEmpty()) }
                    if (answer == null && !handle(lines.poll()!!)) { lines.put(eof); break }
                }
                answer?.let { println("$method $it") }
                dart.installer().forEach(::println)
                return true
            }
            while (true) {
                var line: String? = null
                AndroidHost.waitFor(Long.MAX_VALUE / 4) { lines.poll()?.also { line = it } != null }
                if (!handle(line!!)) break
            }
            AndroidHost.reset()
        }
    }
}
