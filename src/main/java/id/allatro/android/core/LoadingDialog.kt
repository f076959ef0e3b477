/*
 * Shows a titleless dialog that holds only a progress spinner. Callers must dismiss it themselves.
 */
package id.allatro.android.core

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar

/**
 * A spinner that blocks the screen until it is dismissed; Back does not close it.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        // The title feature has to be dropped before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
        // Also stops a tap outside the dialog from closing it.
        setCancelable(false)
    }
}
