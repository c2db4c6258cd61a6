/*
 * JNI bindings to vsvtun, which is loaded the first time the object is used.
 */
package com.altano.vpn

object NativeTun {
    init {
        System.loadLibrary("vsvtun")
    }

    @JvmStatic
    external fun startTun(fd: Int, mtu: Int, port: Int): String

    @JvmStatic
    external fun stopTun()
}
