// Small working replacement for androidx.media's MediaSessionCompat (not served here): hands on
// to the framework's android.media.session.MediaSession.
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession
import android.os.Handler

class MediaSessionCompat(context: Context, tag: String) {
    companion object {
        @Suppress("DEPRECATION")
        const val FLAG_HANDLES_MEDIA_BUTTONS = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
        @Suppress("DEPRECATION")
        const val FLAG_HANDLES_TRANSPORT_CONTROLS = MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
    }

    /**
     * Only play, pause and stop reach this Callback in the stub; androidx's Callback also receives
     * onSeekTo and other controller commands.
     */
    abstract class Callback {
        open fun onPlay() {}
        open fun onPause() {}
        open fun onStop() {}
    }

    private val session = MediaSession(context, tag)

    var isActive: Boolean
        get() = session.isActive
        set(value) { session.isActive = value }

    @Suppress("DEPRECATION")
    fun setFlags(flags: Int) = session.setFlags(flags)

    fun setCallback(callback: Callback, handler: Handler) {
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = callback.onPlay()
            override fun onPause() = callback.onPause()
            override fun onStop() = callback.onStop()
        }, handler)
    }

    fun setPlaybackState(state: PlaybackStateCompat) = session.setPlaybackState(state.state)

    fun release() = session.release()
}
