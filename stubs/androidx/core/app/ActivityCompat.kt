// Small working replacement for androidx.core's ActivityCompat (not served here): hands on to
// Activity.requestPermissions.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
