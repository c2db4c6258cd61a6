/*
 * Points the VPN's underlying network at the system default network whenever that network is not a
 * VPN. The default-network callback registered in init updates the shared volatile state and calls
 * setUnderlyingNetworks. bindCurrentPhysicalNetwork reapplies the current choice on demand.
 * dispose unregisters the callback when the owner is finished.
 */
package com.altano.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService

/**
 * Привязка подложки (`setUnderlyingNetworks`) к активной физической сети без учёта нашего VPN. Событие [onPhysicalNetworkSwitched]
 * вызывается при переключении Wi‑Fi ⇄ LTE ⇄ Ethernet после первого бинда (и не раньше 3 с после создания).
 */
internal class PhysicalNetworkBinder(
    private val vpnService: VpnService,
    private val onPhysicalNetworkSwitched: () -> Unit
) {
    /**
     * When this is null, no callback is registered, and bindCurrentPhysicalNetwork always clears
     * the underlying networks.
     */
    private val cm: ConnectivityManager? =
        vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @Volatile
    private var currentDefaultNet: Network? = null

    /**
     * -1 means nothing has been bound yet, and it suppresses the switch event on the first bind.
     */
    @Volatile
    private var lastBoundHandle: Long = -1L

    private var callback: ConnectivityManager.NetworkCallback? = null

    private val createdAtMs: Long = System.currentTimeMillis()

    init {
        register()
    }

    fun bindCurrentPhysicalNetwork() {
        runCatching {
            // Prefers the network the callback last saw and falls back to activeNetwork before any
            // callback has fired.
            val active = currentDefaultNet ?: cm?.activeNetwork
            val caps = active?.let { cm?.getNetworkCapabilities(it) }
            if (active != null && caps != null &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                lastBoundHandle = active.networkHandle
                vpnService.setUnderlyingNetworks(arrayOf(active))
            } else {
                // Passing null lets the system use its default network as the underlying one.
                vpnService.setUnderlyingNetworks(null)
            }
        }
    }

    private fun register() {
        val c = cm ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = runCatching { c.getNetworkCapabilities(network) }.getOrNull()
                val isOurVpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                // VPN networks are skipped, so the VPN is never listed as its own underlying
                // network.
                if (isOurVpn) return
                currentDefaultNet = network
                val prev = lastBoundHandle
                val newHandle = network.networkHandle
                lastBoundHandle = newHandle
                runCatching { vpnService.setUnderlyingNetworks(arrayOf(network)) }
                // Example: the first bind has prev -1, so no event fires. A later change from
                // handle A to handle B fires only if more than 3000 ms have passed since
                // construction. A repeated onAvailable for the same handle never fires.
                if (prev != -1L && prev != newHandle &&
                    System.currentTimeMillis() - createdAtMs > 3000L
                ) {
                    onPhysicalNetworkSwitched()
                }
            }

            override fun onLost(network: Network) {
                // Clears only when the lost network is the bound one, so losing an old network
                // after a switch leaves the new binding in place.
                if (network.networkHandle == lastBoundHandle) {
                    currentDefaultNet = null
                    runCatching { vpnService.setUnderlyingNetworks(null) }
                }
            }
        }
        runCatching {
            c.registerDefaultNetworkCallback(cb)
            // The callback is stored only after registration succeeds, so dispose never
            // unregisters a callback that was never registered.
            callback = cb
        }
    }

    fun dispose() {
        val cb = callback
        val c = cm
        if (cb != null && c != null) {
            runCatching { c.unregisterNetworkCallback(cb) }
        }
        // Cleared so that a second dispose does nothing.
        callback = null
    }
}
