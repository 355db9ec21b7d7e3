package com.nordeza.nordeza_music

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.sound.sampled.AudioSystem

/**
 * The start example: launches MainActivity under Robolectric and plays the Dart side from a calls
 * file, one call a line: channel (method, event, speech, health or a full name), method, JSON
 * arguments; "event listen" and "event cancel" start and end listening to the event channel, and
 * "wait MS" lets MS milliseconds pass, on the app's clock too.
 * Prints each reply and everything the app sends to Dart. Run it with
 *   mvn test -Dtest=DartSide -Dcalls=FILE [-Dwav=MONO_16BIT_WAV]
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val dart = Dart()
        dart.onMessage = { channel, method, args -> println("<- $channel $method ${shorten(args)}") }
        System.getProperty("wav")?.let { dart.feedMicrophone(readWav(File(it))) }
        for (line in File(System.getProperty("calls", "src/test/resources/calls.txt")).readLines()) {
            val (channel, method, json) = (line.trim().split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            if (channel.isEmpty() || channel.startsWith("#")) continue
            when {
                channel == "wait" -> dart.runUntil(method.toLong()) { false }
                method == "listen" -> dart.messenger.listen(dart.channel(channel))
                method == "cancel" -> dart.messenger.cancel(dart.channel(channel))
                else -> println("-> $line  =>  ${dart.call(channel, method, json.ifEmpty { null }?.let { toValue(JSONTokener(it).nextValue()) })}")
            }
            dart.grantRequested().takeIf { it.isNotEmpty() }?.let { println("   (the user grants $it)") }
        }
    }

    private fun toValue(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    private fun shorten(value: Any?): String =
        if (value is List<*> && value.size > 8) "${value.take(8)}… (${value.size} values)" else "$value"

    /** 16-bit mono PCM of a WAV file. */
    private fun readWav(file: File): ShortArray {
        val bytes = AudioSystem.getAudioInputStream(file).readBytes()
        return ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xFF)).toShort() }
    }
}
