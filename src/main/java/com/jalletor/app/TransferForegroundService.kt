package com.jalletor.app

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.transfer.NotificationHelper

/**
 * Keeps a transfer in the foreground with a progress notification on the transfer channel.
 * Action "START" starts the foreground notification, "STOP" removes it and stops the service.
 */
class TransferForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(NotificationHelper.createTransferChannel())
                startForeground(NOTIFICATION_ID, buildNotification(this, TITLE, "", 0))
            }
            "STOP" -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val TITLE = "JalleTor 传输中"

        /** The running service, or null when it is not running. */
        @JvmField
        var instance: TransferForegroundService? = null

        /** Posts the notification again with the new title, text and progress (0 to 100) while the service runs. */
        @JvmStatic
        fun updateNotification(context: Context, title: String, text: String, progress: Int) {
            if (instance == null) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, buildNotification(context, title, text, progress))
        }

        private fun buildNotification(context: Context, title: String, text: String, progress: Int): Notification =
            Notification.Builder(context, NotificationHelper.createTransferChannel().id)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setProgress(100, progress, false)
                .build()
    }
}
