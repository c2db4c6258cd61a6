/*
 * Builds the TUN interface setup for an Android VpnService.Builder from one PolicyConfig: address,
 * MTU, DNS, IPv4 and IPv6 routes, and per-app split tunnelling. configureBuilder is the only entry
 * point. For IPv4 it either routes everything or routes everything except a fixed CIDR list. On
 * API 33+ that uses excludeRoute; on older versions it computes a set of CIDR blocks covering the
 * rest of the address space. All route arithmetic treats IPv4 addresses as unsigned 32-bit values
 * held in Long.
 */
package com.altano.vpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import java.net.InetAddress

/**
 * Параметры TUN-интерфейса для [VpnService.Builder]: адреса, DNS, маршруты и раздельное туннелирование.
 */
object VpnTunPolicy {

    data class PolicyConfig(
        val sessionName: String,
        val clientIpv4: String,
        /** CIDR или пусто — тогда fd00:1337:dead:beef::2/128. */
        val clientIpv6: String = "",
        val mtu: Int,
        val primaryDns: String,
        val secondaryDns: String = "1.0.0.1",
        val blockIpv6: Boolean = true,
        /**
         * IPv4: при [bypassRuSubnets] RU и локальные подсети идут мимо туннеля (прямой канал для РФ по IP).
         */
        val bypassRuSubnets: Boolean = true,
        val splitMode: String = "all",
        val selectedApps: List<String> = emptyList(),
        val selfPackageName: String,
        /** Kill Switch: полная изоляция. Блокирует LAN/IPv6 и все обходные маршруты. */
        val isKillSwitchLockdown: Boolean = false,
    )

    fun configureBuilder(builder: VpnService.Builder, cfg: PolicyConfig): VpnService.Builder {
        /**
         * Any prefix after a slash is dropped, so the address is always added as /32; an empty
         * value falls back to the built-in address.
         */
        val clientIpv4 = cfg.clientIpv4.substringBefore("/").trim().ifEmpty { "10.88.0.2" }
        builder
            .setSession(cfg.sessionName)
            .setMtu(cfg.mtu.coerceIn(1280, 1500))
            .addAddress(clientIpv4, 32)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        if (cfg.isKillSwitchLockdown) {
            // В режиме блокировки DNS отправляем в никуда, чтобы гарантировать отсутствие DNS Leak.
            builder.addDnsServer("10.255.255.1")
        } else {
            // Set primary DNS
            val primary = cfg.primaryDns.trim().ifEmpty { "1.1.1.1" }
            builder.addDnsServer(primary)

            // Set secondary DNS if available and different
            val secondary = cfg.secondaryDns.trim()
            if (secondary.isNotEmpty() && secondary != primary) {
                // A secondary that the builder rejects is ignored, so the primary still applies.
                runCatching { builder.addDnsServer(secondary) }
            }
        }

        /**
         * Exclusions apply only when bypass is on and lockdown is off; otherwise the full default
         * route is used.
         */
        val excluded = if (cfg.isKillSwitchLockdown || !cfg.bypassRuSubnets) {
            emptyList()
        } else {
            RU_AND_LOCAL_EXCLUDED_CIDRS
        }
        applyIpv4Routes(builder, excluded)

        val ipv6 = cfg.clientIpv6.substringBefore("/").trim()
        /**
         * All three conditions must hold; otherwise the fixed placeholder address below is used.
         */
        val allowIpv6Tunnel = !cfg.blockIpv6 && !cfg.isKillSwitchLockdown && ipv6.isNotEmpty()
        if (allowIpv6Tunnel) {
            builder.addAddress(ipv6, 128)
            runCatching { builder.addDnsServer("2606:4700:4700::1111") }
        } else {
            // Адрес-заглушка ULA, чтобы IPv6 направлялся в туннель.
            builder.addAddress("fd00:1337:dead:beef::2", 128)
        }
        // Если ::/0 не принят — глобальные unicast и ULA диапазоны.
        runCatching { builder.addRoute("::", 0) }.onFailure {
            builder.addRoute("2000::", 3)
            builder.addRoute("fc00::", 7)
        }

        /**
         * Trims names and drops blanks, the literal "null", this app's own package and duplicates,
         * so [" a ", "a", "null"] becomes ["a"].
         */
        val sanitizedSelected = cfg.selectedApps
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "null" && it != cfg.selfPackageName }
            .distinct()

        /**
         * Matching ignores case; any value other than the two named modes falls to the last
         * branch.
         */
        val splitMode = cfg.splitMode.lowercase()
        if (splitMode == "only_selected") {
            if (sanitizedSelected.isEmpty()) {
                // The throw happens after addresses, DNS and routes are already set on the
                // builder, so callers must not use that builder afterwards.
                throw IllegalArgumentException("В режиме «Только выбранные через VPN» не отмечено ни одного приложения.")
            }
            // A package the builder rejects is skipped, and the other packages are still allowed.
            sanitizedSelected.forEach { pkg ->
                runCatching { builder.addAllowedApplication(pkg) }
            }
        } else if (splitMode == "except_selected") {
            // Собственное приложение исключается из туннеля.
            runCatching { builder.addDisallowedApplication(cfg.selfPackageName) }
            sanitizedSelected.forEach { pkg ->
                runCatching { builder.addDisallowedApplication(pkg) }
            }
        } else {
            // In the default mode only this app bypasses the tunnel.
            runCatching { builder.addDisallowedApplication(cfg.selfPackageName) }
        }
        return builder
    }

    /** RU и локальные/служебные префиксы IPv4 — вне туннеля. */
    private val RU_AND_LOCAL_EXCLUDED_CIDRS: List<String> = listOf(
        "10.0.0.0/10",
        "10.128.0.0/9",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "100.64.0.0/10",
        "109.207.0.0/16",
        "213.59.192.0/18",
        "95.167.0.0/16",
        "185.170.2.0/23",
        "195.208.108.0/23",
        "194.54.14.0/23",
        "185.157.96.0/22",
        "91.194.226.0/23",
        "178.248.232.0/21",
        "193.232.148.0/22",
        "217.12.96.0/20",
        "5.45.192.0/18",
        "5.255.192.0/18",
        "37.9.64.0/18",
        "77.88.0.0/18",
        "87.250.224.0/19",
        "93.158.128.0/18",
        "213.180.192.0/19",
        "79.137.128.0/17",
        "95.163.0.0/16",
        "185.5.136.0/22",
        "185.20.144.0/20".replace("185.20.", "217.20."),
        "185.71.64.0/22",
        "185.193.140.0/22",
    )

    /**
     * [Build.VERSION.SDK_INT] 33+ — [VpnService.Builder.excludeRoute] при полном `0.0.0.0/0`;
     * иначе — несколько [VpnService.Builder.addRoute], чтобы объединение покрывало тот же IPv4, что и default минус CIDR.
     */
    private fun applyIpv4Routes(builder: VpnService.Builder, excludedCidrs: List<String>) {
        // With nothing to exclude, one default route covers all IPv4.
        if (excludedCidrs.isEmpty()) {
            builder.addRoute("0.0.0.0", 0)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.addRoute("0.0.0.0", 0)
            for (cidr in excludedCidrs) {
                // Malformed entries are skipped, and so is any exclusion the builder rejects.
                val (addr, prefix) = parseCidr(cidr) ?: continue
                runCatching {
                    builder.excludeRoute(
                        IpPrefix(InetAddress.getByName(addr), prefix),
                    )
                }
            }
        } else {
            // On older versions no exclusion API is used; the complement is added as positive
            // routes instead.
            for ((addr, prefix) in subtractCidrsFromDefaultRoute(excludedCidrs)) {
                builder.addRoute(addr, prefix)
            }
        }
    }

    /** Разбирает IPv4 CIDR в пару (адрес сети, длина префикса); null при неверном формате. */
    private fun parseCidr(cidr: String): Pair<String, Int>? {
        val t = cidr.trim()
        val parts = t.split("/")
        if (parts.size != 2) return null
        // A prefix length that is not a number or falls outside 0..32 makes the whole entry
        // invalid.
        val prefixLen = parts[1].toIntOrNull() ?: return null
        if (prefixLen !in 0..32) return null
        // The return inside this inline map exits parseCidr itself, so any non-numeric octet
        // yields null.
        val octets = parts[0].split(".").map { it.toIntOrNull() ?: return null }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return null
        val ipLong = octets.fold(0L) { acc, o -> (acc shl 8) or o.toLong() }
        // For example, /16 gives 0xFFFF0000. Prefix 0 is special-cased so no 32-bit shift is
        // needed.
        val mask = if (prefixLen == 0) 0L else (0xffff_ffffL shl (32 - prefixLen)) and 0xffff_ffffL
        val networkLong = ipLong and mask
        return longToIpv4(networkLong) to prefixLen
    }

    /**
     * Both bounds are inclusive unsigned IPv4 values.
     */
    private data class CidrRange(val start: Long, val end: Long)

    private fun subtractCidrsFromDefaultRoute(excludedCidrsStrings: List<String>): List<Pair<String, Int>> {
        val exclusions = excludedCidrsStrings.mapNotNull { s ->
            val (ip, prefix) = parseCidr(s) ?: return@mapNotNull null
            val net = ipv4ToLong(ip)
            val last = net + (if (prefix == 0) 0x1_0000_0000L else 1L shl (32 - prefix)) - 1L
            CidrRange(net, last)
        }
        val out = ArrayList<Pair<String, Int>>(160)
        subdivide(0L, 0, exclusions, out)
        return out
    }

    private fun subdivide(
        net: Long,
        prefix: Int,
        exclusions: List<CidrRange>,
        out: MutableList<Pair<String, Int>>,
    ) {
        // Prefix 0 has size 2^32; this is handled separately and still fits in a Long.
        val size = if (prefix == 0) 0x1_0000_0000L else (1L shl (32 - prefix))
        val last = net + size - 1L
        var intersects = false
        for (e in exclusions) {
            // A block lying entirely inside one exclusion is dropped without output.
            if (e.start <= net && e.end >= last) return
            if (e.start <= last && e.end >= net) intersects = true
        }
        // A block touching no exclusion is emitted whole. At /32, any overlap already means full
        // coverage, so that block was dropped above.
        if (!intersects || prefix >= 32) {
            out.add(longToIpv4(net) to prefix)
            return
        }
        subdivide(net, prefix + 1, exclusions, out)
        subdivide(net + (size ushr 1), prefix + 1, exclusions, out)
    }

    /**
     * Assumes four numeric dotted parts; it is only called on output of parseCidr, which
     * guarantees that.
     */
    private fun ipv4ToLong(ip: String): Long {
        val parts = ip.split(".")
        return (
            (parts[0].toLong() shl 24) or
                (parts[1].toLong() shl 16) or
                (parts[2].toLong() shl 8) or
                parts[3].toLong()
            ) and 0xffff_ffffL
    }

    private fun longToIpv4(v: Long): String =
        "${(v ushr 24) and 255}.${(v ushr 16) and 255}.${(v ushr 8) and 255}.${v and 255}"
}
