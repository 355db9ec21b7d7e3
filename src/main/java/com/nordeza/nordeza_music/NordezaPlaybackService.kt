/*
 * Runs as a started foreground service so playback keeps going behind a persistent notification,
 * driven entirely by the action of each start intent.
 */
package com.nordeza.nordeza_music

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 前台播放服务：START_SERVICE 时带着播放通知进入前台，通知上的 Play / Pause / Stop 按钮
 * 发出 MediaSessionHandler 的广播；STOP_SERVICE 时退出前台、移除通知并停止自身。
 */
class NordezaPlaybackService : Service() {

    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents with any other action, and a null intent, do nothing beyond returning
        // START_NOT_STICKY.
        when (intent?.action) {
            // startForegroundService 之后必须尽快调用 startForeground
            "com.nordeza.audio.START_SERVICE" ->
                startForeground(MediaSessionHandler.NOTIFICATION_ID, buildNotification())
            "com.nordeza.audio.STOP_SERVICE" -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // The system will not recreate the service after killing it; a new START_SERVICE intent is
        // needed.
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun buildNotification(): Notification {
        // Each button gets the PendingIntent that MediaSessionHandler.createIntent builds for the
        // given action.
        fun action(icon: Int, title: String, action: String) =
            Notification.Action.Builder(icon, title, MediaSessionHandler.createIntent(this, action)).build()
        return Notification.Builder(this, MediaSessionHandler.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Nordeza")
            .setOngoing(true)
            .addAction(action(android.R.drawable.ic_media_play, "Play", MediaSessionHandler.ACTION_PLAY))
            .addAction(action(android.R.drawable.ic_media_pause, "Pause", MediaSessionHandler.ACTION_PAUSE))
            .addAction(action(android.R.drawable.ic_delete, "Stop", MediaSessionHandler.ACTION_STOP))
            .build()
    }
}
