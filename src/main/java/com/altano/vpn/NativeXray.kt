/*
 * Loads vsvxray the first time the object is used and exposes JNI calls that start Xray from a
 * JSON config and stop it.
 */
package com.altano.vpn

import android.net.VpnService

/**
 * JNI-обёртка для Xray-core (библиотека `vsvxray`).
 */
object NativeXray {
    init {
        System.loadLibrary("vsvxray")
    }

    /**
     * Запускает движок Xray на основе предоставленной JSON-конфигурации.
     */
    @JvmStatic
    external fun startXray(srv: VpnService, cfg: String): String

    @JvmStatic
    external fun stopXray()
}
