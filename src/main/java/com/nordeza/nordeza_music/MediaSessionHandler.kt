/*
 * Connects Android media controls to AudioEngineManager through two parallel paths: a
 * MediaSessionCompat callback for media buttons and transport controls, and a runtime-registered
 * receiver for the PLAY, PAUSE and STOP broadcasts built by createIntent. Each path drives the
 * engine, publishes a new playback state on the session, and acquires or releases a partial wake
 * lock. Construction creates the notification channel, activates the session and registers the
 * receiver. release undoes those steps. showNotification and hideNotification start or stop
 * NordezaPlaybackService by action string, and pair that with taking or dropping the wake lock.
 */
package com.nordeza.nordeza_music

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat

class MediaSessionHandler(
    private val context: Context,
    private val audioEngine: AudioEngineManager
) {

    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "nordeza_playback"
        const val ACTION_PLAY = "com.nordeza.audio.PLAY"
        const val ACTION_PAUSE = "com.nordeza.audio.PAUSE"
        const val ACTION_STOP = "com.nordeza.audio.STOP"

        /**
         * The request code is action.hashCode(), so each of the three actions gets its own
         * PendingIntent instead of overwriting one another. setPackage limits delivery to this
         * app, which matches the not-exported receiver on API 33 and later.
         */
        fun createIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(action).setPackage(context.packageName)
            return PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    private val mediaSession: MediaSessionCompat
    private val notificationManager = NotificationManagerCompat.from(context)
    private val wakeLock: PowerManager.WakeLock

    /**
     * Handles the same three commands as the session callback, so notification buttons behave like
     * media buttons. A null or unrecognised action matches no branch and does nothing.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_PLAY -> {
                    audioEngine.resume()
                    // This path calls resume, while the session onPlay sets isPlaying = true;
                    // both then call startNordeza.
                    audioEngine.startNordeza()
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    if (!wakeLock.isHeld) wakeLock.acquire()
                }
                ACTION_PAUSE -> {
                    audioEngine.pause()
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                    if (wakeLock.isHeld) wakeLock.release()
                }
                // Stop does not release the wake lock itself. hideNotification drops it.
                ACTION_STOP -> {
                    audioEngine.stopAll()
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
                    hideNotification()
                }
            }
        }
    }

    init {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is not reference-counted, so any number of acquire calls is undone by one
        // release. It is acquired with no timeout and held until a pause, hideNotification or
        // release; a play from the session or the notification takes it again.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Nordeza:AudioPlayback"
        ).apply { setReferenceCounted(false) }

        createNotificationChannel()

        mediaSession = MediaSessionCompat(context, "NordezaMediaSession").apply {
            // The session is made active at once so it receives media button events from the
            // moment the handler exists.
            isActive = true
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            // Handler() binds callbacks to the looper of the constructing thread. The constructor
            // must therefore run on a thread that has a Looper.
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    // Unlike the broadcast path, play here sets the flag directly instead of
                    // calling resume.
                    audioEngine.isPlaying = true
                    audioEngine.startNordeza()
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    if (!wakeLock.isHeld) wakeLock.acquire()
                }

                override fun onPause() {
                    audioEngine.pause()
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                    if (wakeLock.isHeld) wakeLock.release()
                }

                override fun onStop() {
                    audioEngine.stopAll()
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
                    hideNotification()
                }
            }, Handler())
        }

        // Registered last, because the receiver uses both the session state and the wake lock
        // created above.
        registerActions()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Nordeza Playback",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Shows when nordeza audio is playing"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun registerActions() {
        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_PAUSE)
            addAction(ACTION_STOP)
        }
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(actionReceiver, filter)
        }
    }

    fun showNotification() {
        val intent = Intent(context, NordezaPlaybackService::class.java).apply {
            action = "com.nordeza.audio.START_SERVICE"
        }
        // The platform expects a service started this way to call startForeground shortly
        // afterwards, or the system stops it.
        context.startForegroundService(intent)
        if (!wakeLock.isHeld) wakeLock.acquire()
    }

    fun hideNotification() {
        val intent = Intent(context, NordezaPlaybackService::class.java).apply {
            action = "com.nordeza.audio.STOP_SERVICE"
        }
        // The stop is sent as a command to the running service rather than through stopService.
        context.startService(intent)
        if (wakeLock.isHeld) wakeLock.release()
    }

    fun updatePlaybackState(state: Int) {
        // The position is reported as unknown at speed 1.0. The same four actions are advertised
        // for every state, so controllers keep offering play, pause, stop and seek.
        val playbackState = PlaybackStateCompat.Builder()
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SEEK_TO
            )
            .build()
        mediaSession.setPlaybackState(playbackState)
    }

    /**
     * hideNotification runs first and already drops the wake lock, so the later isHeld check only
     * matters if something re-acquired the lock. Any exception from unregistering, such as an
     * already-unregistered receiver, is swallowed.
     */
    fun release() {
        hideNotification()
        mediaSession.isActive = false
        mediaSession.release()
        if (wakeLock.isHeld) wakeLock.release()
        try { context.unregisterReceiver(actionReceiver) } catch (_: Exception) {}
    }
}
