/*
 * Turns API times and dates into text in the Indonesian locale. Each call builds its own
 * formatter.
 */
package id.allatro.android.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtils {

    companion object {

        /**
         * Month names come out in Indonesian, for example Mei.
         */
        private val locale = Locale("in", "ID")

        /**
         * Converts seconds to milliseconds, so 1 becomes one second after the epoch.
         */
        fun fromUnixTime(seconds: Long) = Date(seconds * 1000)

        /**
         * For example "05 Mei 1990".
         */
        fun toDisplayString(date: Date): String = SimpleDateFormat("dd MMMM yyyy", locale).format(date)

        /**
         * For example "1990-05-05", the form the API takes for the birthday.
         */
        fun toISOString(date: Date): String = SimpleDateFormat("yyyy-MM-dd", locale).format(date)

        /**
         * Uses a 24-hour clock, so 2 pm shows as 14:00.
         */
        fun dateAndTime(date: Date): String = SimpleDateFormat("dd MMM yyyy, HH:mm", locale).format(date)

        fun getSimpleDateTime(date: Date): String = SimpleDateFormat("dd/MM/yyyy HH:mm", locale).format(date)
    }
}
