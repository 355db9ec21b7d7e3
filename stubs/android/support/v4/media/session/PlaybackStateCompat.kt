// Small working replacement for androidx.media's PlaybackStateCompat (not served here): wraps the
// framework's android.media.session.PlaybackState.
package android.support.v4.media.session

import android.media.session.PlaybackState

/**
 * Unlike androidx's PlaybackStateCompat, this stub offers no getState, getPosition or getActions;
 * only the wrapped framework PlaybackState holds them.
 */
class PlaybackStateCompat private constructor(internal val state: PlaybackState) {
    companion object {
        const val STATE_STOPPED = PlaybackState.STATE_STOPPED
        const val STATE_PAUSED = PlaybackState.STATE_PAUSED
        const val STATE_PLAYING = PlaybackState.STATE_PLAYING
        const val PLAYBACK_POSITION_UNKNOWN = PlaybackState.PLAYBACK_POSITION_UNKNOWN
        const val ACTION_STOP = PlaybackState.ACTION_STOP
        const val ACTION_PAUSE = PlaybackState.ACTION_PAUSE
        const val ACTION_PLAY = PlaybackState.ACTION_PLAY
        const val ACTION_SEEK_TO = PlaybackState.ACTION_SEEK_TO
    }

    class Builder {
        private val builder = PlaybackState.Builder()

        fun setState(state: Int, position: Long, playbackSpeed: Float) =
            apply { builder.setState(state, position, playbackSpeed) }

        fun setActions(actions: Long) = apply { builder.setActions(actions) }

        fun build() = PlaybackStateCompat(builder.build())
    }
}
