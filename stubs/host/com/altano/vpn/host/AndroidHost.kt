/*
 * Host part: what Android's system services do for this app and Robolectric leaves undone. It is a
 * stand-in for the system, not app code: services named by startService / startForegroundService /
 * stopService / bindService are created, started, bound and destroyed on the main thread as on a
 * device; the system VPN takes VpnService.Builder calls and hands out a TUN; ConnectivityManager
 * reports a TRANSPORT_VPN network while such a TUN is open; and the main looper is kept running
 * while the caller waits. The shadows, HostParcelFileDescriptor among them, are listed in robolectric.properties.
 */
package com.altano.vpn.host

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object AndroidHost {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val services = ConcurrentHashMap<String, ServiceController<out Service>>()
    private val bindings = ConcurrentHashMap<ServiceConnection, String>()
    private val startIds = AtomicInteger()
    /** Each TUN the system VPN handed out, with the VpnService that established it. */
    val tuns = CopyOnWriteArrayList<Pair<VpnService, ParcelFileDescriptor>>()

    fun isAppService(intent: Intent) = intent.component?.className?.startsWith("com.altano.vpn.") == true

    fun running(cls: Class<out Service>): Service? = services[cls.name]?.get()

    fun runningServices(): List<Service> = services.values.map { it.get() }

    fun startService(intent: Intent): ComponentName {
        main.post {
            val service = serviceFor(intent)
            service.onStartCommand(intent, 0, startIds.incrementAndGet())
        }
        return intent.component!!
    }

    fun stopService(intent: Intent): Boolean {
        val running = services.containsKey(intent.component!!.className)
        main.post { destroy(intent.component!!.className) }
        return running
    }

    fun bindService(intent: Intent, conn: ServiceConnection): Boolean {
        main.post {
            val service = serviceFor(intent)
            bindings[conn] = intent.component!!.className
            conn.onServiceConnected(intent.component, service.onBind(intent))
        }
        return true
    }

    fun unbindService(conn: ServiceConnection) {
        bindings.remove(conn)
    }

    private fun serviceFor(intent: Intent): Service {
        reap()
        val name = intent.component!!.className
        return services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }.get()
    }

    private fun destroy(name: String) {
        val controller = services.remove(name) ?: return
        bindings.entries.removeIf { it.value == name }
        controller.destroy()
    }

    /** A service that called stopSelf is destroyed, as the system does. */
    private fun reap() {
        services.forEach { (name, c) -> if (shadowOf(c.get()).isStoppedBySelf) destroy(name) }
    }

    fun vpnUp(): Boolean = vpnOwner() != null

    /** The VpnService whose TUN is open, newest first; the one that onRevoke reaches. */
    fun vpnOwner(): VpnService? = tuns.lastOrNull { runCatching { it.second.fileDescriptor.valid() }.getOrDefault(false) }?.first

    /** Runs the main looper (on the main thread) until done() holds or the time runs out. */
    fun waitFor(timeoutMs: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            reap()
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
        }
    }

    /** Stops every service and forgets every TUN, so that the next run starts from a clean system. */
    fun reset() {
        services.keys.toList().forEach { runCatching { destroy(it) } }
        bindings.clear()
        tuns.forEach { runCatching { it.second.close() } }
        tuns.clear()
    }
}

@Implements(className = "android.app.ContextImpl")
class HostContextImpl : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? =
        if (AndroidHost.isAppService(service)) AndroidHost.startService(service) else super.startService(service)

    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? =
        if (AndroidHost.isAppService(service)) AndroidHost.startService(service) else super.startForegroundService(service)

    @Implementation
    override fun stopService(name: Intent): Boolean =
        if (AndroidHost.isAppService(name)) AndroidHost.stopService(name) else super.stopService(name)

    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean =
        if (AndroidHost.isAppService(intent)) AndroidHost.bindService(intent, conn) else super.bindService(intent, conn, flags)

    @Implementation
    override fun unbindService(conn: ServiceConnection) {
        AndroidHost.unbindService(conn)
    }
}

/** The system's VPN service answers protect() for the engines' sockets. */
@Implements(VpnService::class)
class HostVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = !socket.isClosed

    @Implementation
    protected fun protect(socket: Int): Boolean = socket >= 0
}

/** Takes the Builder calls, rejects what Android rejects, and establish() opens a TUN. */
@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @field:RealObject private lateinit var builder: VpnService.Builder
    // Fields, not properties: a property's setSession / setMtu / setMetered would shadow the Builder's.
    @JvmField var session = ""
    @JvmField var mtu = 0
    @JvmField var metered = true
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val excludedRoutes = ArrayList<String>()
    val dnsServers = ArrayList<String>()
    val allowedApps = ArrayList<String>()
    val disallowedApps = ArrayList<String>()

    private fun service(): VpnService = ReflectionHelpers.getField(builder, "this\$0")

    private fun numeric(address: String): InetAddress {
        require(address.matches(Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) { "Bad address" }
        return InetAddress.getByName(address)
    }

    private fun prefix(address: InetAddress, length: Int) {
        require(length in 0..address.address.size * 8) { "Bad prefixLength" }
    }

    @Implementation
    fun setSession(session: String): VpnService.Builder { this.session = session; return builder }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        this.mtu = mtu
        return builder
    }

    @Implementation
    fun setMetered(metered: Boolean): VpnService.Builder { this.metered = metered; return builder }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        val a = numeric(address)
        prefix(a, prefixLength)
        require(!a.isAnyLocalAddress) { "Bad address" }
        addresses.add("${a.hostAddress}/$prefixLength")
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        val a = numeric(address)
        prefix(a, prefixLength)
        // Android rejects a route whose address has bits set beyond the prefix.
        val bytes = a.address
        for (bit in prefixLength until bytes.size * 8) {
            require(bytes[bit / 8].toInt() and (0x80 ushr (bit % 8)) == 0) { "Bad address" }
        }
        routes.add("${a.hostAddress}/$prefixLength")
        return builder
    }

    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder {
        excludedRoutes.add(prefix.toString())
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        val a = numeric(address)
        require(!a.isAnyLocalAddress) { "Bad address" }
        dnsServers.add(a.hostAddress!!)
        return builder
    }

    /** Android takes allowed or disallowed apps, never both, and only installed packages. */
    private fun addApp(apps: ArrayList<String>, other: ArrayList<String>, otherCall: String, packageName: String): VpnService.Builder {
        if (other.isNotEmpty()) throw UnsupportedOperationException("$otherCall already called")
        service().packageManager.getApplicationInfo(packageName, 0)
        apps.add(packageName)
        return builder
    }

    @Implementation
    fun addAllowedApplication(packageName: String) = addApp(allowedApps, disallowedApps, "addDisallowedApplication", packageName)

    @Implementation
    fun addDisallowedApplication(packageName: String) = addApp(disallowedApps, allowedApps, "addAllowedApplication", packageName)

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val service = service()
        // Without consent the system hands out no interface.
        if (VpnService.prepare(service) != null) return null
        val tun = File.createTempFile("tun", ".dev", service.cacheDir)
        val pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
        AndroidHost.tuns.add(service to pfd)
        return pfd
    }
}

/** Reports a VPN network while the system VPN has an open TUN. */
@Implements(ConnectivityManager::class)
class HostConnectivityManager : ShadowConnectivityManager() {
    private val vpnNetwork: Network = ShadowNetwork.newInstance(900)
    private val vpnCaps: NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Implementation
    override fun getAllNetworks(): Array<Network> =
        if (AndroidHost.vpnUp()) super.getAllNetworks() + vpnNetwork else super.getAllNetworks()

    @Implementation
    override fun getNetworkCapabilities(network: Network?): NetworkCapabilities? =
        if (network == vpnNetwork) (if (AndroidHost.vpnUp()) vpnCaps else null) else super.getNetworkCapabilities(network)
}

/** The system launches what a tile click hands it (ShadowTileService takes only the Intent form). */
@Implements(android.service.quicksettings.TileService::class)
class HostTileService : ShadowTileService() {
    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
