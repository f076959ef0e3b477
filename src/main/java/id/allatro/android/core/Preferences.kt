/*
 * Reads and writes typed values in one private shared preferences file named allatro. Writes use
 * apply, so they show in memory at once and reach disk in the background.
 */
package id.allatro.android.core

import android.content.Context

class Preferences(context: Context) {

    private val prefs = context.getSharedPreferences("allatro", Context.MODE_PRIVATE)

    fun set(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun set(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun set(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * A missing key reads as an empty string, never as null.
     */
    fun getString(key: String): String = prefs.getString(key, null) ?: ""

    // Numbers are read from the stored value whatever its type, since balance is written both as
    // Int and as Long.
    fun getInt(key: String): Int = (prefs.all[key] as? Number)?.toInt() ?: 0

    /**
     * A stored Int 5 reads back as 5L. A missing key or a non-number gives 0.
     */
    fun getLong(key: String): Long = (prefs.all[key] as? Number)?.toLong() ?: 0L

    /**
     * A missing key reads as false.
     */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * Removes every key, the session key included.
     */
    fun clear() = prefs.edit().clear().apply()
}
