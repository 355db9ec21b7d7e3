// Small working replacement for androidx.core's ContextCompat (not served here): hands on to the
// framework's own permission check.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
