/*
 * Stand-in for the AmneziaWG engine behind vsvawg (the C part keeps the TUN descriptor). It reads
 * the uapi text, keeps its UDP socket off the tunnel with VpnService.protect, sends a 148-byte
 * handshake initiation to the peer's endpoint and counts what goes out and comes back; a 92-byte
 * reply sets the handshake time. No packets of the tunnel are carried.
 */
package com.altano.vpn.stub

import android.net.VpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong

object AwgEngine {
    private const val INIT_SIZE = 148
    private const val RESPONSE_SIZE = 92

    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var lastError = ""
    @Volatile private var peerKey = ""
    @Volatile private var endpoint = ""
    @Volatile private var handshakeSec = 0L
    private val rx = AtomicLong()
    private val tx = AtomicLong()

    @JvmStatic
    fun start(srv: VpnService, uapi: String, pub: String): Int {
        stop()
        val kv = uapi.lines().filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }
        fun value(key: String) = kv.lastOrNull { it.first == key }?.second.orEmpty()
        val ep = value("endpoint")
        if (value("private_key").length != 64 || value("public_key").length != 64) return fail(-1, "uapi: private_key/public_key отсутствует")
        val colon = ep.lastIndexOf(':')
        val port = ep.substring(colon + 1).toIntOrNull()
        if (colon <= 0 || port == null) return fail(-1, "uapi: нет endpoint")
        val s = DatagramSocket()
        if (!srv.protect(s)) {
            s.close()
            return fail(-3, "protect() отклонил UDP-сокет")
        }
        socket = s
        peerKey = value("public_key")
        endpoint = ep
        rx.set(0); tx.set(0); handshakeSec = 0L
        lastError = ""
        val target = InetSocketAddress(ep.substring(0, colon).removePrefix("[").removeSuffix("]"), port)
        Thread({ receive(s) }, "awg-standin-rx").apply { isDaemon = true }.start()
        // The message type is h1 for AmneziaWG, 1 for plain WireGuard, little-endian as on the wire.
        val type = value("h1").toLongOrNull() ?: 1L
        val init = ByteBuffer.allocate(INIT_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(type.toInt()).array()
        return try {
            s.send(DatagramPacket(init, init.size, target))
            tx.addAndGet(INIT_SIZE.toLong())
            0
        } catch (e: Exception) {
            stop()
            fail(-4, "UDP send: ${e.message}")
        }
    }

    private fun receive(s: DatagramSocket) {
        val buf = ByteArray(2048)
        while (!s.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (_: Exception) { return }
            rx.addAndGet(p.length.toLong())
            if (p.length == RESPONSE_SIZE) handshakeSec = System.currentTimeMillis() / 1000L
        }
    }

    private fun fail(code: Int, message: String): Int {
        lastError = message
        return code
    }

    @JvmStatic
    fun stop() {
        socket?.close()
        socket = null
    }

    @JvmStatic
    fun config(): String =
        if (socket == null) "" else
            "public_key=$peerKey\nendpoint=$endpoint\nlast_handshake_time_sec=$handshakeSec\n" +
                "last_handshake_time_nsec=0\nrx_bytes=${rx.get()}\ntx_bytes=${tx.get()}\n"

    @JvmStatic
    fun lastError(): String = lastError
}
