/*
 * Checks that playback starts the foreground service and that its notification buttons and media
 * session callbacks control the engine, each change reaching Dart as a state event. The service is
 * built by hand from the START_SERVICE intent the activity started. The stop path is then checked
 * by feeding it the later STOP_SERVICE intent.
 */
package com.nordeza.nordeza_music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @Test
    fun playbackRunsInTheForegroundAndTheNotificationDrivesTheEngine() {
        val dart = Dart()
        dart.messenger.listen(dart.channel("event"))
        val app = shadowOf(dart.activity.application)
        dart.call("method", "updateParams", mapOf("binauralEnabled" to true))
        dart.call("method", "playMusic", mapOf("path" to "assets/audio/chime.wav"))
        val start = app.nextStartedService
        assertEquals("com.nordeza.audio.START_SERVICE", start.action)

        // Flags 0 and start id 1; the stop intent later arrives as start id 2 on the same
        // controller.
        val controller = Robolectric.buildService(NordezaPlaybackService::class.java, start).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(1001, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        assertEquals("nordeza_playback", notification.channelId)
        // Button indices follow this order: 0 Play, 1 Pause, 2 Stop.
        assertEquals(listOf("Play", "Pause", "Stop"), notification.actions.map { it.title.toString() })

        fun press(button: Int, event: String) {
            notification.actions[button].actionIntent.send()
            assertTrue(dart.runUntil { dart.sent("event").last() == mapOf("type" to "state", "data" to event) })
            // The CPU is kept awake while playing, not while paused.
            assertEquals(event == "playing", ShadowPowerManager.getLatestWakeLock().isHeld)
        }
        press(1, "paused")
        press(0, "playing")
        notification.actions[2].actionIntent.send()
        assertTrue(dart.runUntil { !AudioEngineManager.instance!!.isAnyAudioPlaying() })

        // Drains the started services; the last one is the stop request.
        val stop = generateSequence { app.nextStartedService }.last()
        assertEquals("com.nordeza.audio.STOP_SERVICE", stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun mediaSessionCallbacksDriveTheEngine() {
        val dart = Dart()
        dart.messenger.listen(dart.channel("event"))
        dart.call("method", "updateParams", mapOf("binauralEnabled" to true))
        dart.call("method", "playMusic", mapOf("path" to "assets/audio/chime.wav"))
        // Reads a private field by reflection, walking from the activity's session holder down to
        // the framework session's callback stub.
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // What the system sends the session when a controller (headset, lock screen) presses a button.
        val session = dart.activity.field("mediaSession").field("mediaSession").field("session").field("mCbStub")
        // The stub methods take the caller's package, pid and uid.
        fun press(button: String) = session.javaClass.getMethod(button, String::class.java, Int::class.java, Int::class.java)
            .invoke(session, "com.android.systemui", 1, 1000)
        press("onPause")
        assertTrue(dart.runUntil { dart.sent("event").last() == mapOf("type" to "state", "data" to "paused") })
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld)
        press("onPlay")
        assertTrue(dart.runUntil { dart.call("method", "getIsPlaying").value == true })
        assertEquals(true, ShadowPowerManager.getLatestWakeLock().isHeld)
        press("onStop")
        assertTrue(dart.runUntil { dart.call("method", "isAnyAudioPlaying").value == false })
    }
}
