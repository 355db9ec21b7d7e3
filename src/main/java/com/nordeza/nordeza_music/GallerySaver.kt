/*
 * Saves image bytes as a new picture in the shared Pictures collection through MediaStore, turning
 * every failure into a false return instead of an exception.
 */
package com.nordeza.nordeza_music

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

/** 把图片字节写入系统相册（MediaStore 的 Pictures）。 */
object GallerySaver {
    /** 写入成功返回 true，任何失败返回 false。 */
    fun save(context: Context, bytes: ByteArray, fileName: String): Boolean {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                // Every entry is labelled image/png.
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = context.contentResolver
            // insert returns null when the row can't be created, and openOutputStream below may
            // also return null; either case ends with false without throwing.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            true
        } catch (e: Exception) {
            Log.e("GallerySaver", "保存失败: ${e.message}")
            false
        }
    }
}
