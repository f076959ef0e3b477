/*
 * Shows a message in a dialog whose single OK button only closes it; the call returns at once.
 */
package id.allatro.android.core

import android.content.Context
import android.support.v7.app.AlertDialog

object Alert {

    fun dialog(context: Context, message: String) {
        AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
    }
}
