/*
 * Smoke test that one launched activity answers the method, event, speech and health channels:
 * listening sends the stopped state first, an unknown method gives notImplemented, and speech
 * analysis starts at zero pitches.
 */
package com.nordeza.nordeza_music

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndAnswersEveryChannel() {
        val dart = Dart()
        dart.messenger.listen(dart.channel("event"))
        assertEquals(listOf(mapOf("type" to "state", "data" to "stopped")), dart.sent("event"))

        assertEquals(true, dart.call("method", "isAvailable").value)
        assertEquals("notImplemented", dart.call("method", "noSuchMethod").kind)
        assertEquals(0, (dart.call("speech", "getSpeechAnalysis").value as Map<*, *>)["pitchCount"])
        assertEquals(false, dart.call("health", "checkAuthStatus").value)
    }
}
