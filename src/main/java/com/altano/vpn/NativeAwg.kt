/*
 * Loads vsvawg the first time the object is used and exposes its start, stop, config and
 * last-error calls through JNI.
 */
package com.altano.vpn

import android.net.VpnService

object NativeAwg {
    init {
        System.loadLibrary("vsvawg")
    }

    @JvmStatic
    external fun startAwg(srv: VpnService, fd: Int, uapi: String, pub: String): Int

    @JvmStatic
    external fun stopAwg()

    @JvmStatic
    external fun getConfig(): String

    @JvmStatic
    external fun getLastError(): String
}
