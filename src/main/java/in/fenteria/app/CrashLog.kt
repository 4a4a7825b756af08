/*
 * Appends timestamped diagnostic lines to crash.log in the app's files dir and to logcat. A
 * failure to write the file is ignored, so logging never breaks the caller.
 */
package `in`.fenteria.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLog {
    const val FILE_NAME = "crash.log"

    fun writeMsg(ctx: Context, tag: String, msg: String) {
        Log.i(tag, msg)
        append(ctx, "[$tag] $msg")
    }

    fun write(ctx: Context, msg: String, t: Throwable) {
        Log.e("CrashLog", msg, t)
        append(ctx, "$msg\n${Log.getStackTraceString(t)}")
    }

    fun file(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

    @Synchronized
    private fun append(ctx: Context, text: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        try { file(ctx).appendText("$stamp $text\n") } catch (_: Exception) {}
    }
}
