/*
 * Tells the user, in a dialog fragment, that the order expired because the laundry was not
 * collected in time and now waits at the pickup location shown. OK only closes the dialog.
 */
package id.allatro.android.core

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

class ExpiredInfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity!!)
                .setMessage("Pesanan Anda telah kedaluwarsa karena cucian tidak diambil tepat waktu. Cucian Anda telah dipindahkan ke lokasi pengambilan yang tertera dan dapat diambil di sana.")
                .setPositiveButton("OK", null)
                .create()
    }
}
