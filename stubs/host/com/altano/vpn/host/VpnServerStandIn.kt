/*
 * Stand-in for the VPN server that the AWG engine talks to: a UDP server on 127.0.0.1 that answers
 * each 148-byte handshake initiation with a 92-byte response. It carries no tunnel traffic. The
 * port comes from the vpn.server.port setting.
 */
package com.altano.vpn.host

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class VpnServerStandIn(port: Int = Integer.getInteger("vpn.server.port", 51820)) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val endpoint = "127.0.0.1:${socket.localPort}"

    init {
        Thread({
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: Exception) { break }
                if (p.length == 148) socket.send(DatagramPacket(ByteArray(92).also { it[0] = 2 }, 92, p.socketAddress))
            }
        }, "vpn-server-standin").apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
