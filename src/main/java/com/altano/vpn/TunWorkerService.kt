/*
 * Runs tun2socks in its own Service and takes commands through a hand-written Binder protocol and
 * start intents. A START_TUN transaction carries a TUN descriptor, MTU, SOCKS port and request ID.
 * The service detaches the fd, runs the native loop on a worker thread and returns any error seen
 * within 300 ms. Every stop path goes through NativeTun.stopTun: the stop transaction, the stop
 * intent and onDestroy. The force-reset intent kills the process if stopping hangs.
 */
package com.altano.vpn

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Сервис, в котором работает TUN (tun2socks). Клиент передаёт через Binder ParcelFileDescriptor TUN,
 * после чего вызывается [startTunNative].
 */
class TunWorkerService : Service() {
    companion object {
        const val DESCRIPTOR = "com.altano.vpn.ITunWorker"
        /**
         * These codes and DESCRIPTOR must match the client, or enforceInterface rejects the call
         * or the call falls through to super.
         */
        const val TRANSACTION_START_TUN = IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_STOP_TUN = IBinder.FIRST_CALL_TRANSACTION + 2
        const val ACTION_STOP_TUN = "com.altano.vpn.TUN_STOP"
        const val ACTION_START_FG = "com.altano.vpn.TUN_START_FG"
        const val ACTION_FORCE_RESET_TUN = "com.altano.vpn.TUN_FORCE_RESET"
    }

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return when (code) {
                TRANSACTION_START_TUN -> {
                    data.enforceInterface(DESCRIPTOR)
                    // Fields are read as descriptor, MTU, port, then request ID, and the client
                    // must write them in the same order.
                    val pfd = ParcelFileDescriptor.CREATOR.createFromParcel(data)
                    val mtu = data.readInt()
                    val socksPort = data.readInt()
                    val reqId = data.readLong()
                    val error = startTunNative(pfd, mtu, socksPort, reqId)
                    reply?.writeNoException()
                    // An empty string means no error was seen within the wait, not that startup
                    // finished.
                    reply?.writeString(error)
                    true
                }
                TRANSACTION_STOP_TUN -> {
                    data.enforceInterface(DESCRIPTOR)
                    // Errors from the native stop are swallowed, so the client always gets a
                    // normal reply.
                    runCatching { NativeTun.stopTun() }
                    reply?.writeNoException()
                    true
                }
                else -> super.onTransact(code, data, reply, flags)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        runCatching { NativeTun.stopTun() }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_TUN) {
            // Stopping runs on its own thread, so a slow native stop does not block
            // onStartCommand.
            Thread({
                runCatching { NativeTun.stopTun() }
                runCatching { stopForeground(true) }
                runCatching { stopSelf() }
            }, "vsv-tun-exit").start()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_FORCE_RESET_TUN) {
            Thread({
                val done = CountDownLatch(1)
                Thread({
                    runCatching { NativeTun.stopTun() }
                    runCatching { stopForeground(true) }
                    runCatching { stopSelf() }
                    done.countDown()
                }, "tun-fast-stop").start()
                // Native stop hung: kill the whole process
                if (!done.await(350, TimeUnit.MILLISECONDS)) {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }, "tun-kill-guard").start()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_START_FG) {
            VpnNotificationHelper.startForegroundCompat(
                this,
                VpnNotificationHelper.NOTIF_ID_TUNNEL,
                "ViniLink",
                "Защита данных активна"
            )
            // Only this action asks the system to recreate the service after it is killed.
            return START_STICKY
        }
        return START_NOT_STICKY
    }

    private fun startTunNative(pfd: ParcelFileDescriptor?, mtu: Int, socksPort: Int, reqId: Long): String {
        // Foreground starts before the descriptor check, so it also happens when the descriptor is
        // invalid.
        VpnNotificationHelper.startForegroundCompat(
            this,
            VpnNotificationHelper.NOTIF_ID_TUNNEL,
            "ViniLink",
            "Защита данных активна"
        )
        if (pfd == null || !pfd.fileDescriptor.valid()) {
            runCatching { pfd?.close() }
            return "TunWorkerService не получил валидный дескриптор TUN"
        }
        // Any earlier session is stopped first, so two native loops do not run at once.
        runCatching { NativeTun.stopTun() }
        // Once detached, the raw fd belongs to the native code, and closing pfd no longer closes
        // it.
        val fd = pfd.detachFd()
        val result = AtomicReference("")
        val worker = Thread({
            try {
                val err = NativeTun.startTun(fd, mtu, socksPort)
                if (!err.isNullOrEmpty()) {
                    result.set(err)
                    // Only an error string updates the shared state for this reqId. A thrown
                    // Throwable below sets only the result.
                    VpnIpcStore.updateState(this, reqId, VpnIpcStore.STATE_ERROR, "xray", tunFdValid = false, error = err)
                }
            } catch (t: Throwable) {
                result.set("JNI startTun: ${t.message}")
            }
        }, "vsv-tun2socks").apply { start() }
        // Wait briefly for an early startup error
        worker.join(300)
        // If the worker is still running after 300 ms, this returns "", and a later error reaches
        // only VpnIpcStore.
        return result.get()
    }
}
