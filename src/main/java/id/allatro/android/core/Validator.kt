/*
 * Checks form input in two ways. One test is whether a view's trimmed text reaches a minimum
 * length. The other is whether an EditText matches the platform email address pattern.
 */
package id.allatro.android.core

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView

object Validator {

    fun validateMinLength(view: View, length: Int): Boolean {
        // Both branches test the same trimmed length. The else branch casts, so callers must pass
        // TextView instances.
        when (view) {
            is EditText -> if (view.text.trim().length < length) return false
            else -> if ((view as TextView).text.trim().length < length) return false
        }
        return true
    }

    fun validateEmail(editText: EditText): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(editText.text).matches()
    }

}
