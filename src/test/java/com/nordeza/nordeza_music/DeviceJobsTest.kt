/*
 * Checks device jobs answered on the method channel, each test on a freshly launched activity
 * through Dart: saving image bytes to Pictures, the keep-screen-on flag, the debug log, the
 * channel, user agent and OAID queries, and what destroying the activity releases. A reply can
 * come before its effect lands, so the tests poll with runUntil before asserting.
 */
package com.nordeza.nordeza_music

import android.content.ContentUris
import android.content.pm.PackageInfo
import android.provider.MediaStore
import android.view.WindowManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @Test
    fun saveImageToGalleryStoresTheBytesInPictures() {
        val dart = Dart()
        // The first eight bytes are the PNG signature and two payload bytes follow; the same ten
        // bytes must read back from the saved item.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2)
        assertEquals(true, dart.call("method", "saveImageToGallery", mapOf("bytes" to png, "fileName" to "shot")).value)
        val resolver = dart.activity.contentResolver
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Columns are read by position: 0 is the id used to open the stored bytes, 1 the display
        // name, 2 the relative path.
        resolver.query(images, arrayOf("_id", "_display_name", "relative_path"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("shot.png", it.getString(1))
            assertEquals("Pictures", it.getString(2))
            val saved = resolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!.use { s -> s.readBytes() }
            assertArrayEquals(png, saved)
        }
        // Empty bytes with no file name must be refused with INVALID_ARGS, not stored.
        assertEquals("error INVALID_ARGS", dart.call("method", "saveImageToGallery", mapOf("bytes" to ByteArray(0))).toString())
    }

    @Test
    fun deviceQueriesAnswerFromTheDevice() {
        val dart = Dart()
        val flags = { dart.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        dart.call("method", "keepScreenOn", mapOf("on" to true))
        dart.runUntil { flags() != 0 }
        assertTrue(flags() != 0)
        // Leaving out on must clear the flag again.
        dart.call("method", "keepScreenOn", emptyMap<String, Any>())
        dart.runUntil { flags() == 0 }
        assertEquals(0, flags())

        dart.call("method", "dbgLog", mapOf("msg" to "hello"))
        dart.call("method", "dbgLog", mapOf("msg" to ""))
        val log = File(dart.activity.getExternalFilesDir(null) ?: dart.activity.filesDir, "diag/playback.log").readLines()
        // Only the hello line may carry the DART tag: the empty message writes nothing, so the
        // filter keeps one line and the mapped list is [true].
        assertEquals(listOf(true), log.filter { " DART" in it }.map { it.endsWith(" DART hello") })

        assertEquals("official", dart.call("method", "getChannel").value)
        ShadowWebSettings.setDefaultUserAgent("TestAgent/1.0")
        assertEquals("TestAgent/1.0", dart.call("method", "getUserAgent").value)
        val oaid = dart.call("method", "getOaid").value as String
        assertTrue(oaid.isNotBlank())
        // A second call must give the same OAID.
        assertEquals(oaid, dart.call("method", "getOaid").value)
    }

    @Test
    fun destroyReleasesSessionPaymentBillingAndEngine() {
        val dart = Dart {
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        }
        dart.call("method", "updateParams", mapOf("binauralEnabled" to true))
        val app = shadowOf(dart.activity.application)
        assertTrue(app.registeredReceivers.isNotEmpty())
        dart.controller.pause().stop().destroy()
        assertFalse(AudioEngineManager.instance!!.isAnyAudioPlaying())
        assertTrue(app.registeredReceivers.isEmpty())
        // generateSequence drains the started services until null, so last() is the most recent
        // one.
        assertEquals("com.nordeza.audio.STOP_SERVICE", generateSequence { app.nextStartedService }.last().action)
        // The payment handler no longer takes WeChat results.
        PaymentHandler.dispatchWechatResult(0)
        dart.runUntil(100) { false }
        assertTrue(dart.sent("paymentResult").isEmpty())
    }
}
