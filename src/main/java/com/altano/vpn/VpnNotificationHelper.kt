/*
 * Builds the notifications for foreground services and alerts on two channels that are created on
 * demand. startForegroundCompat puts a silent, ongoing notification on the tunnel channel that
 * opens MainActivity, then promotes the calling service, passing a service type from API 34.
 * postCriticalAlert posts a dismissable alert on the high-importance channel under one fixed ID.
 * Both call ensureChannels first, so the channel exists before a notification targets it.
 */
package com.altano.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * VpnNotificationHelper — общий helper для создания уведомлений foreground-сервисов
 * в мультипроцессном профиле ViniLink.
 *
 * Создаёт два канала:
 *  - vinilink_shield_v5 (IMPORTANCE_LOW)  — тихий статус foreground-сервиса.
 *  - vinilink_alert_v5  (IMPORTANCE_HIGH) — критические уведомления.
 *
 * Идентификаторы уведомлений:
 *  - NOTIF_ID_TUNNEL     = 101 — статус туннеля
 *  - NOTIF_ID_KILLSWITCH = 102 — статус Kill Switch
 *  - NOTIF_ID_ALERT      = 103 — critical alerts
 */
object VpnNotificationHelper {

    const val NOTIF_ID_TUNNEL     = 101
    const val NOTIF_ID_KILLSWITCH = 102
    /**
     * All alerts share this ID, so each new alert replaces the previous one instead of stacking.
     */
    const val NOTIF_ID_ALERT      = 103

    private const val CHANNEL_TUNNEL = "vinilink_shield_v5"
    private const val CHANNEL_ALERT  = "vinilink_alert_v5"

    fun startForegroundCompat(
        service: Service,
        notifId: Int,
        title: String,
        text: String
    ) {
        ensureChannels(service)

        val openIntent = Intent(service, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front
            // instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent.
        // FLAG_IMMUTABLE is mandatory from API 31.
        val pending = PendingIntent.getActivity(
            service,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every ID passed in, NOTIF_ID_KILLSWITCH included, is shown on the tunnel channel.
            Notification.Builder(service, CHANNEL_TUNNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(service)
        }.setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()

        // From API 34 a foreground service must pass a type, and that type has to be declared for
        // the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(
                notifId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            service.startForeground(notifId, notification)
        }
    }

    fun postCriticalAlert(
        ctx: Context,
        title: String,
        text: String
    ) {
        ensureChannels(ctx)
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Удаление устаревших каналов уведомлений (каналы есть только с API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel("vinivpn_tunnel_v4")
            manager.deleteNotificationChannel("vinivpn_alert_v4")
        }

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(ctx, CHANNEL_ALERT)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(ctx)
        }.setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setAutoCancel(true)
            .build()

        manager.notify(NOTIF_ID_ALERT, notification)
    }

    private fun ensureChannels(ctx: Context) {
        // Channels exist only from API 26; older releases build notifications without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return

        // Only missing channels are created, and an existing channel keeps the importance it was
        // created with.
        if (manager.getNotificationChannel(CHANNEL_TUNNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_TUNNEL,
                    "ViniLink · Защита данных",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        if (manager.getNotificationChannel(CHANNEL_ALERT) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ALERT,
                    "ViniLink · Уведомления безопасности",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
    }
}
