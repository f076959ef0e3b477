/*
 * Wraps the platform date picker in a support dialog fragment so that it can be shown through a
 * fragment manager.
 */
package id.allatro.android.core

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar

/**
 * Opens on the calendar's date, and writes the picked date into that same calendar before handing
 * it to the handler.
 */
class DatePickerDialog(val calendar: Calendar, val handler: Handler) : DialogFragment() {

    interface Handler {
        fun onDateSelected(dateSelected: Calendar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The month is zero-based on both sides, so picking May gives 4, which Calendar.set takes
        // as it is. The calendar's time fields stay unchanged.
        return android.app.DatePickerDialog(activity!!, { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            // The handler receives the same Calendar instance the caller passed in, not a copy.
            handler.onDateSelected(calendar)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }
}
