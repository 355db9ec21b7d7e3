/*
 * Appends timestamped playback debug lines to one log file, whose location is worked out once and
 * then cached. Each write is synchronized. When the file grows past the size cap, the older half
 * of its lines is dropped and a marker line is added before the new entry. Any failure is
 * swallowed silently.
 */
package com.nordeza.nordeza_music

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DbgLog —— 播放调试日志，写到 getExternalFilesDir()（不可用时为 filesDir）的 diag/playback.log。
 * 日志自截断到 ~512KB。
 */
object DbgLog {
  /**
   * This formatter is only used inside the synchronized write, so its instance is never used by
   * two threads at once.
   */
  private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
  @Volatile private var file: File? = null
  private const val MAX_BYTES = 512 * 1024L
  private const val DIR = "diag"
  private const val FILE = "playback.log"
  private fun resolve(ctx: Context): File? {
    file?.let { return it }
    return try {
      val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
      val dir = File(base, DIR).apply { if (!exists()) mkdirs() }
      File(dir, FILE).also { file = it }
    } catch (_: Throwable) { null }
  }

  @Synchronized
  fun write(ctx: Context, msg: String) {
    try {
      val f = resolve(ctx) ?: return
      if (f.exists() && f.length() > MAX_BYTES) {
        // For example, a 600 KB file with 8000 lines keeps its last 4000 lines, followed by the
        // truncation marker.
        val lines = f.readLines(); f.writeText(lines.takeLast(lines.size / 2).joinToString("\n") + "\n截断----\n")
      }
      f.appendText("${fmt.format(Date())} $msg\n")
    } catch (_: Throwable) {}
  }
}
