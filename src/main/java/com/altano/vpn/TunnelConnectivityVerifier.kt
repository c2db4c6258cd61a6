package com.altano.vpn

import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/** Общий локальный probe тоннеля через HTTP CONNECT на 127.0.0.1. */
internal object TunnelConnectivityVerifier {
    /**
     * Action of the broadcast sent by publishProbeResult; receivers must also hold the internal
     * permission passed there.
     */
    const val ACTION_PROBE_RESULT = "com.altano.vpn.ACTION_TUNNEL_PROBE_RESULT"

    /**
     * Result of one probe. dnsOk is set once any beacon answers 200 or 204, so ok=false with
     * dnsOk=true means traffic passed but a later stage failed. rttMs stays 0 when no beacon
     * answered.
     */
    data class ProbeOutcome(
        val ok: Boolean,
        val dnsOk: Boolean,
        val rttMs: Int,
        val exitIp: String,
        val error: String,
    )

    /**
     * @param fastTimeoutMs если >0 — общий быстрый потолок (например короткий handshake);
     * иначе 5000 мс при известном preVpnIp и 3800 мс без него.
     */
    fun verifyOverLocalHttpProxy(
        port: Int,
        preVpnIp: String,
        protoLabel: String = "REALITY",
        fastTimeoutMs: Int = 0,
    ): ProbeOutcome {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        val handshakeFast = fastTimeoutMs > 0
        /**
         * Per-request timeout for the beacon stage: fastTimeoutMs 1500 gives 1500; with 0 and a
         * known preVpnIp it is 5000, otherwise 3800.
         */
        val beaconTimeoutMs = if (handshakeFast) {
            fastTimeoutMs
        } else if (preVpnIp.isNotBlank()) {
            5000
        } else {
            3800
        }
        /**
         * Every request here is blocking network I/O, so callers must run this off the main
         * thread; unexpected throwables become a failed outcome in the outer catch.
         */
        return try {
            val beacon204 = listOf(
                "https://www.gstatic.com/generate_204",
                "https://connectivitycheck.gstatic.com/generate_204",
                "https://cp.cloudflare.com/generate_204",
            )
            var acceptedUrl = ""
            var code = 0
            var lastErr = ""
            var dnsOk = false
            var socketRttMs = 0
            // Beacons are tried in order and the first 200 or 204 stops the loop; any other status
            // or an exception moves on to the next URL.
            for (u in beacon204) {
                val t0 = System.currentTimeMillis()
                try {
                    val conn = (URL(u).openConnection(proxy) as HttpURLConnection).apply {
                        connectTimeout = beaconTimeoutMs
                        readTimeout = beaconTimeoutMs
                        // With redirects off, a 3xx is reported as its own status instead of being
                        // followed to another page.
                        instanceFollowRedirects = false
                        // Keep-alive and the absence of disconnect() leave this connection
                        // available to the second request below.
                        setRequestProperty("Connection", "keep-alive")
                    }
                    code = conn.responseCode
                    try {
                        conn.inputStream?.close()
                    } catch (_: Throwable) {
                    }
                    if (code == 200 || code == 204) {
                        dnsOk = true
                        // RTT covers connection setup plus the response; coerceAtLeast(1) keeps a
                        // successful reading distinct from the 0 used on failure.
                        socketRttMs = (System.currentTimeMillis() - t0).toInt().coerceAtLeast(1)
                        acceptedUrl = u
                        break
                    }
                } catch (e: Throwable) {
                    lastErr = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
                }
            }
            if (!dnsOk) {
                val message = buildString {
                    // A status code outranks exception text, since code is only overwritten by a
                    // received response: if one beacon returned 503 and later ones timed out, the
                    // message says HTTP 503.
                    if (code > 0) append("$protoLabel: узел вернул HTTP $code") else {
                        if (lastErr.isNotEmpty()) append("$protoLabel: нет ответа ($lastErr)")
                        else append("$protoLabel: нет ответа от удалённого узла")
                    }
                }
                return ProbeOutcome(
                    ok = false,
                    dnsOk = false,
                    rttMs = 0,
                    exitIp = "",
                    error = message,
                )
            }
            // Второй запрос к тому же узлу по уже установленному каналу; в RTT идёт меньший из двух замеров.
            if (acceptedUrl.isNotEmpty()) {
                val t1 = System.currentTimeMillis()
                try {
                    // Failures here are swallowed because reachability is already proven; only a
                    // faster successful reading replaces socketRttMs, for example 640 ms first and
                    // 180 ms second gives 180.
                    val c2 = (URL(acceptedUrl).openConnection(proxy) as HttpURLConnection).apply {
                        connectTimeout = 2200
                        readTimeout = 2200
                        instanceFollowRedirects = false
                        setRequestProperty("Connection", "close")
                    }
                    val secondCode = c2.responseCode
                    try {
                        c2.inputStream?.close()
                    } catch (_: Throwable) {
                    }
                    c2.disconnect()
                    if (secondCode == 200 || secondCode == 204) {
                        val secondRttMs = (System.currentTimeMillis() - t1).toInt().coerceAtLeast(1)
                        if (secondRttMs < socketRttMs) socketRttMs = secondRttMs
                    }
                } catch (_: Throwable) {
                }
            }
            var exitIp = ""
            // Without a pre-tunnel IP there is nothing to compare, so both the size check and the
            // exit-IP lookup are skipped and the probe succeeds with an empty exitIp.
            if (preVpnIp.isNotBlank()) {
                val largeScriptUrl = "https://ajax.googleapis.com/ajax/libs/jquery/3.7.1/jquery.min.js"
                // Declared outside the try, so a download that fails midway still drops its socket.
                var download: HttpURLConnection? = null
                when {
                    // Only the REALITY label gets this check: a fixed static script is downloaded
                    // with Accept-Encoding identity, so the byte count reflects the uncompressed
                    // payload.
                    protoLabel == "REALITY" ->
                        try {
                            download = URL(largeScriptUrl).openConnection(proxy) as HttpURLConnection
                            download.connectTimeout = 4500
                            download.readTimeout = 4500
                            download.setRequestProperty("Accept-Encoding", "identity")
                            download.setRequestProperty("Connection", "close")
                            if (download.responseCode == 200) {
                                val ins = download.inputStream
                                val buffer = ByteArray(4096)
                                var received = 0
                                // Reads in 4 KB chunks until end of stream or about 24 KB; the
                                // total can exceed 24576 by up to one chunk.
                                while (received < 24576) {
                                    val count = ins.read(buffer)
                                    if (count <= 0) break
                                    received += count
                                }
                                try {
                                    ins.close()
                                } catch (_: Throwable) {
                                }
                                download.disconnect()
                                // Fewer than 20480 bytes counts as a cut-off stream; 12000 bytes
                                // would show as 12000/1024 = 11 in the message. A non-200 status
                                // skips this branch and goes on to the IP lookup.
                                if (received < 20480) {
                                    return ProbeOutcome(
                                        false,
                                        true,
                                        socketRttMs,
                                        "",
                                        "$protoLabel: ТСПУ ограничил поток на ${received / 1024} КБ (фильтр 16 КБ)",
                                    )
                                }
                            }
                        } catch (e: Throwable) {
                            // Any exception during the download, a mid-stream read timeout
                            // included, is reported as the same limitation, with dnsOk still true.
                            download?.disconnect()
                            return ProbeOutcome(
                                false,
                                true,
                                socketRttMs,
                                "",
                                "$protoLabel: поток свыше 16 КБ ограничен ТСПУ (${e.javaClass.simpleName})",
                            )
                        }
                    else -> {}
                }
                // Services are tried in order until one returns a 200 body of 1 to 45 characters
                // after trimming, taken as the exit address; errors move on to the next, so exitIp
                // stays empty if all fail.
                for (u in listOf(
                    "https://checkip.amazonaws.com",
                    "https://api4.ipify.org",
                    "https://icanhazip.com",
                )) {
                    var c: HttpURLConnection? = null
                    try {
                        c = URL(u).openConnection(proxy) as HttpURLConnection
                        c.connectTimeout = 2000
                        c.readTimeout = 2000
                        c.setRequestProperty("Connection", "close")
                        if (c.responseCode == 200) {
                            val t = c.inputStream.bufferedReader().readText().trim()
                            if (t.isNotEmpty() && t.length <= 45) {
                                exitIp = t
                                c.disconnect()
                                break
                            }
                        }
                        c.disconnect()
                    } catch (_: Throwable) {
                        c?.disconnect()
                        continue
                    }
                }
                // An empty exitIp is not a failure; only an exact match with the trimmed
                // pre-tunnel IP means traffic is not leaving through the tunnel.
                if (preVpnIp.isNotBlank() && exitIp.isNotBlank() && exitIp == preVpnIp.trim()) {
                    return ProbeOutcome(
                        ok = false,
                        dnsOk = true,
                        rttMs = socketRttMs,
                        exitIp = exitIp,
                        error = "$protoLabel: внешний IP не изменился ($exitIp)",
                    )
                }
            }
            ProbeOutcome(true, true, socketRttMs, exitIp, "")
        } catch (e: Throwable) {
            ProbeOutcome(false, false, 0, "", "$protoLabel: ошибка проверки (${e.message})")
        }
    }

    /**
     * Serializes the fields to JSON and broadcasts them under ACTION_PROBE_RESULT in the
     * probe_json extra; probeId lets a receiver match the result to its request.
     */
    @Throws(JSONException::class)
    fun publishProbeResult(
        ctx: Context,
        probeId: Long,
        ok: Boolean,
        rttMs: Int,
        exitIp: String,
        dnsOk: Boolean,
        error: String,
        rxBytes: Long = 0L,
        txBytes: Long = 0L,
        handshakeSec: Long = 0L,
    ) {
        val o = JSONObject().apply {
            put("probeId", probeId)
            put("ok", ok)
            put("dnsOk", dnsOk)
            put("rttMs", rttMs)
            put("exitIp", exitIp)
            put("rxBytes", rxBytes)
            put("txBytes", txBytes)
            put("handshakeSec", handshakeSec)
            put("error", error)
        }
        ctx.sendBroadcast(
            Intent(ACTION_PROBE_RESULT).apply {
                // setPackage keeps delivery inside this app, and the permission argument further
                // limits it to receivers holding the internal IPC permission.
                setPackage(ctx.packageName)
                putExtra("probe_json", o.toString())
            },
            VpnIpcStore.PERM_INTERNAL_IPC,
        )
    }
}
