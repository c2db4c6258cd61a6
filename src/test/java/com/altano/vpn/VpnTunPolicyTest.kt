/*
 * Checks what VpnTunPolicy.configureBuilder asks of the system VPN. A real Builder from an
 * AwgVpnService goes through the policy, and HostVpnBuilder records each call and rejects what
 * Android would reject. cfg builds a PolicyConfig with bypass on, IPv6 blocked, split mode all and
 * no apps. Each test changes one or two of these and reads the recorded addresses, routes, DNS
 * servers and app lists.
 */
package com.altano.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import com.altano.vpn.host.HostVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** VpnTunPolicy.configureBuilder: routes, DNS, IPv6 and split modes as the system VPN receives them. */
@RunWith(RobolectricTestRunner::class)
class VpnTunPolicyTest {
    /**
     * The service is built but not created, since only its Builder and package manager are used.
     */
    private val service: VpnService = Robolectric.buildService(AwgVpnService::class.java).get()

    private fun configure(cfg: VpnTunPolicy.PolicyConfig): HostVpnBuilder {
        val builder = service.Builder()
        VpnTunPolicy.configureBuilder(builder, cfg)
        // Shadow.extract returns the HostVpnBuilder that recorded the calls made on this builder.
        return Shadow.extract(builder)
    }

    private fun cfg(
        bypass: Boolean = true, lockdown: Boolean = false, blockIpv6: Boolean = true, ipv6: String = "",
        splitMode: String = "all", apps: List<String> = emptyList(),
    ) = VpnTunPolicy.PolicyConfig(
        sessionName = "test", clientIpv4 = "10.8.0.2/24", clientIpv6 = ipv6, mtu = 9000, primaryDns = "9.9.9.9",
        blockIpv6 = blockIpv6, bypassRuSubnets = bypass, splitMode = splitMode, selectedApps = apps,
        selfPackageName = service.packageName, isKillSwitchLockdown = lockdown,
    )

    @Test
    fun bypassExcludesTheFixedSubnetsFromTheDefaultRoute() {
        val b = configure(cfg())
        // The /24 client address is added as /32, and a fixed IPv6 address is added even though
        // IPv6 is blocked and none was given.
        assertEquals(listOf("10.8.0.2/32", "fd00:1337:dead:beef:0:0:0:2/128"), b.addresses)
        // The config asks for 9000, but the builder receives 1500.
        assertEquals(1500, b.mtu)
        assertFalse(b.metered)
        // A second DNS server is added after the given primary.
        assertEquals(listOf("9.9.9.9", "1.0.0.1"), b.dnsServers)
        assertTrue("0.0.0.0/0" in b.routes && "0:0:0:0:0:0:0:0/0" in b.routes)
        // Bypass on gives 29 excluded routes; with bypass off there are none.
        assertEquals(29, b.excludedRoutes.size)
        assertTrue("192.168.0.0/16" in b.excludedRoutes && "217.20.144.0/20" in b.excludedRoutes)
        // In split mode all, the app's own package is the only disallowed app, so its own traffic
        // stays outside the tunnel.
        assertEquals(listOf(service.packageName), b.disallowedApps)

        assertTrue(configure(cfg(bypass = false)).excludedRoutes.isEmpty())
    }

    @Test
    fun lockdownBlackholesDnsAndKeepsIpv6OnThePlaceholder() {
        val b = configure(cfg(lockdown = true, blockIpv6 = false, ipv6 = "fd00::5/64"))
        // Lockdown replaces the DNS list with a single address and drops the bypass exclusions,
        // even though bypass is on by default.
        assertEquals(listOf("10.255.255.1"), b.dnsServers)
        assertTrue(b.excludedRoutes.isEmpty())
        // The fixed IPv6 address is used instead of the given fd00::5.
        assertTrue("fd00:1337:dead:beef:0:0:0:2/128" in b.addresses)
    }

    @Test
    fun ipv6TunnelsOnlyWhenAllowedAndGiven() {
        val b = configure(cfg(blockIpv6 = false, ipv6 = "fd00::5/64"))
        // The given /64 address is added as a /128 host address, and an IPv6 DNS server is added
        // with it.
        assertTrue("fd00:0:0:0:0:0:0:5/128" in b.addresses)
        assertTrue("2606:4700:4700:0:0:0:0:1111" in b.dnsServers)
        // Without an IPv6 address no IPv6 DNS server is added, even though IPv6 is not blocked.
        assertFalse(configure(cfg(blockIpv6 = false, ipv6 = "")).dnsServers.any { it.contains(':') })
    }

    @Test
    fun splitModesAllowOrDisallowTheSelectedApps() {
        val pm = shadowOf(service.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "org.one"; applicationInfo = ApplicationInfo().apply { packageName = "org.one" } })
        // Mixes padding, a duplicate, the text "null", an uninstalled package and the app itself,
        // to show how each one is filtered.
        val apps = listOf(" org.one ", "org.one", "null", "org.missing", service.packageName)

        val only = configure(cfg(splitMode = "ONLY_SELECTED", apps = apps))
        // The mode is matched without regard to case; the app's own package and org.missing are
        // dropped, and org.one appears once.
        assertEquals(listOf("org.one"), only.allowedApps)
        assertTrue(only.disallowedApps.isEmpty())

        val except = configure(cfg(splitMode = "except_selected", apps = apps))
        // Except mode puts the app's own package first and then the installed selected apps;
        // org.missing is skipped, because the host builder throws for a package that is not
        // installed.
        assertEquals(listOf(service.packageName, "org.one"), except.disallowedApps)

        // When only mode is left with no usable app, configureBuilder throws
        // IllegalArgumentException.
        val thrown = runCatching { configure(cfg(splitMode = "only_selected", apps = listOf("null", " "))) }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
    }
}
