/*
 * Stand-in for Xray-core behind vsvxray. It listens on 127.0.0.1 for each inbound of the config
 * (protocol "socks" or "http") and relays each connection straight to the destination the client
 * asks for: SOCKS5 CONNECT or HTTP CONNECT. There are no outbounds, routing or encryption.
 */
package com.altano.vpn.stub

import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/**
 * Each start first stops any earlier run, then binds one loopback listener per socks or http
 * inbound, each with an accept thread; every client gets its own thread, and relay copies bytes
 * both ways until either side ends. All listeners and open sockets sit in shared synchronized
 * collections so that stop can close them from any thread. An empty string means started, any
 * other text is the error.
 */
object XrayEngine {
    private val listeners = Collections.synchronizedList(ArrayList<ServerSocket>())
    private val connections = Collections.synchronizedSet(HashSet<Socket>())

    @JvmStatic
    fun start(cfg: String): String {
        stop()
        val inbounds = try {
            JSONObject(cfg).optJSONArray("inbounds")
        } catch (e: Exception) {
            return "Xray: неверный JSON конфигурации (${e.message})"
        }
        if (inbounds == null || inbounds.length() == 0) return "Xray: в конфигурации нет inbounds"
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            val port = inbound.optInt("port", 0)
            val protocol = inbound.optString("protocol")
            if (protocol != "socks" && protocol != "http") continue
            val server = try {
                ServerSocket().apply {
                    reuseAddress = true
                    // The inbound's listen field is ignored and every listener is on loopback,
                    // unlike Xray-core, which binds the address the config names.
                    bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                }
            } catch (e: Exception) {
                stop()
                return "Xray: порт $port недоступен (${e.message})"
            }
            listeners.add(server)
            Thread({ accept(server, protocol == "socks") }, "xray-standin-$port").apply { isDaemon = true }.start()
        }
        return if (listeners.isEmpty()) "Xray: нет inbounds socks/http" else ""
    }

    @JvmStatic
    fun stop() {
        synchronized(listeners) { listeners.forEach { runCatching { it.close() } }; listeners.clear() }
        synchronized(connections) { connections.forEach { runCatching { it.close() } }; connections.clear() }
    }

    private fun accept(server: ServerSocket, socks: Boolean) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (_: Exception) { return }
            connections.add(client)
            Thread({
                try { if (socks) socks5(client) else httpConnect(client) } catch (_: Exception) {}
                close(client)
            }, "xray-standin-conn").apply { isDaemon = true }.start()
        }
    }

    private fun httpConnect(client: Socket) {
        val input = client.getInputStream()
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val parts = head.firstOrNull()?.split(' ') ?: return
        val out = client.getOutputStream()
        if (parts.size < 2 || parts[0] != "CONNECT") {
            // Plain HTTP requests get 405 here, whereas Xray-core's http inbound also forwards
            // them.
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val target = parts[1]
        val remote = dial(target.substringBeforeLast(':'), target.substringAfterLast(':').toIntOrNull() ?: 443)
        if (remote == null) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        relay(client, remote)
    }

    private fun socks5(client: Socket) {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        if (input.read() != 5) return
        repeat(input.read()) { input.read() }
        // The no-authentication method is always chosen, whatever the client offers, so socks
        // account settings have no effect here, unlike in Xray-core.
        out.write(byteArrayOf(5, 0))
        val request = readFully(input, 4)
        val host = when (request[3].toInt()) {
            1 -> InetAddress.getByAddress(readFully(input, 4)).hostAddress
            3 -> String(readFully(input, input.read()))
            4 -> InetAddress.getByAddress(readFully(input, 16)).hostAddress
            else -> return
        }
        val portBytes = readFully(input, 2)
        val port = ((portBytes[0].toInt() and 0xff) shl 8) or (portBytes[1].toInt() and 0xff)
        val remote = if (request[1].toInt() == 1) dial(host, port) else null
        // Reply 0 is success, 4 host unreachable, 7 command not supported.
        val code = if (remote != null) 0 else if (request[1].toInt() == 1) 4 else 7
        out.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        if (remote != null) relay(client, remote)
    }

    private fun dial(host: String, port: Int): Socket? = try {
        Socket().apply { connect(InetSocketAddress(host, port), 3000) }.also { connections.add(it) }
    } catch (_: Exception) {
        null
    }

    private fun relay(a: Socket, b: Socket) {
        val back = Thread({ pipe(b.getInputStream(), a.getOutputStream()); close(a) }, "xray-standin-relay")
        back.isDaemon = true
        back.start()
        pipe(a.getInputStream(), b.getOutputStream())
        close(b)
        back.join(1000)
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        try { from.copyTo(to); to.flush() } catch (_: Exception) {}
    }

    private fun close(s: Socket) {
        runCatching { s.close() }
        connections.remove(s)
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private fun readFully(input: InputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(b, off, n - off)
            if (r < 0) throw java.io.EOFException()
            off += r
        }
        return b
    }
}
