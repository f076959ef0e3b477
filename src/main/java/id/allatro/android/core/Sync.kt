/*
 * Throttles repeated work by storing a timestamp under a caller-chosen key. It reports whether
 * more than a given number of minutes has passed since that timestamp.
 */
package id.allatro.android.core

import android.content.Context
import java.util.Calendar
import java.util.Date

object Sync {

    fun isNeeded(context: Context, key: String, interval: Int): Boolean {
        val currentTime = Date()
        val lastSyncTime = Calendar.getInstance()
        lastSyncTime.timeInMillis = Preferences(context).getLong(key)
        lastSyncTime.add(Calendar.MINUTE, interval)
        // A stored time of 10:00 with an interval of 30 gives true only after 10:30. At exactly
        // 10:30 the result is still false.
        return currentTime.after(lastSyncTime.time)
    }

    fun setSyncTime(context: Context, key: String) {
        Preferences(context).set(key, Date().time)
    }

}
