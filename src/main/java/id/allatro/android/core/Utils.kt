/*
 * Stateless helpers used across screens. They format numbers, tag crash reports with stored user
 * data, dismiss dialogs, take the last word of an SMS text and rasterize a vector drawable. Each
 * call builds what it needs and keeps nothing between calls.
 */
package id.allatro.android.core

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.crashlytics.android.Crashlytics
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object Utils {

    fun addThousandSeparator(value: Number): String {
        // The US locale gives a period as the decimal point, and the grouping separator is set to
        // a comma. So 1234567 becomes "1,234,567", and 1234.5678 becomes "1,234.568" under the
        // default three fraction digits.
        val numberFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val decimalFormatSymbols = numberFormat.decimalFormatSymbols
        decimalFormatSymbols.groupingSeparator = ','
        numberFormat.decimalFormatSymbols = decimalFormatSymbols
        return numberFormat.format(value)
    }

    /**
     * Tags crash reports with the stored mobile number and name of this user.
     */
    fun setupCrashlyticsIdentifier(context: Context) {
        val prefs = Preferences(context)
        Crashlytics.setUserIdentifier(prefs.getString("mobileNumber"))
        Crashlytics.setUserName(prefs.getString("name"))
    }

    fun dismissDialog(dialog: Dialog?) {
        // Null or hidden dialogs are ignored, so callers can call this without checking first.
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun extractOTP(message: String): String? {
        val messageParts = message.split(" ")
        // split never returns an empty list, so this always yields the last space-separated word.
        // "Your code is 4821" gives "4821", and an empty message gives an empty string.
        return if (messageParts.isEmpty()) null else messageParts[messageParts.size - 1]
    }

    fun bitmapFromVector(context: Context, vectorResId: Int): Bitmap {
        val vectorDrawable: Drawable = ContextCompat.getDrawable(context, vectorResId)
        // The bounds match the bitmap's size, so draw fills the whole bitmap at the drawable's
        // intrinsic dimensions.
        vectorDrawable.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(
                vectorDrawable.intrinsicWidth,
                vectorDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return bitmap
    }
}
