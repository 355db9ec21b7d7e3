package com.nordeza.nordeza_music

import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @Test
    fun saveImageToGalleryWritesTheBytesToPictures() {
        val dart = Dart()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        assertEquals(true, dart.call("method", "saveImageToGallery", mapOf("bytes" to png, "fileName" to "shot")).value)
        val resolver = dart.activity.contentResolver
        val insert = shadowOf(resolver).insertStatements.single()
        println(insert.uri)
        println(insert.contentValues)
        val c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
        while (c!!.moveToNext()) {
            println((0 until c.columnCount).joinToString { c.getColumnName(it) + "=" + c.getString(it) })
            val id = c.getLong(c.getColumnIndexOrThrow("_id"))
            val uri = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            println(resolver.openInputStream(uri)!!.readBytes().toList())
        }
    }
}
