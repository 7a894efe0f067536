/*
 * Opens the app's store page when the server requires a newer version (426).
 */
package az.yolt.driver

import android.content.Context
import android.content.Intent
import android.net.Uri

object Updater {
    fun open(c: Context) {
        try {
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }
}
