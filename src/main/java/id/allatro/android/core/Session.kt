/*
 * Keeps the signed-in user's session in Preferences and switches between the login and tab
 * screens. bootstrap stores the session key from a login response, then copies the user profile
 * through saveUserData, then replaces the task with TabActivity. clear wipes preferences and the
 * whole default Realm before returning to LoginActivity. isAuthenticated treats any non-empty
 * stored session key as signed in. The getters read back keys that saveUserData writes.
 */
package id.allatro.android.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import id.allatro.android.activities.TabActivity
import id.allatro.android.activities.auth.LoginActivity
import io.realm.Realm

object Session {

    fun isAuthenticated(context: Context): Boolean {
        val preferences = Preferences(context)
        return preferences.getString("sessionKey").isNotEmpty()
    }

    fun bootstrap(activity: Activity, response: JsonObject) {
        val preferences = Preferences(activity)
        preferences.set("sessionKey", response["session_key"].asString)
        App.sendFCMTokenIfNeeded(activity)
        val userData = response.getAsJsonObject("user")
        saveUserData(activity, userData, false)
        val tabActivity = Intent(activity, TabActivity::class.java)
        tabActivity.putExtra("showHowTo", true)
        // CLEAR_TASK together with NEW_TASK removes the login screens from the back stack, so Back
        // cannot return to them.
        tabActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(tabActivity)
        activity.finish()
    }

    /**
     * isStampsData picks which set of fields the JSON carries: only balance and stamps, or only
     * the profile fields. Keys of the other set keep their stored values.
     */
    fun saveUserData(context: Context, userData: JsonObject, isStampsData: Boolean) {
        val preferences = Preferences(context)
        if(isStampsData) {
            preferences.set("balance", userData["balance"].asLong)
            preferences.set("stamps", userData["stamps"].asInt)
        } else {
            preferences.set("stampsID", userData["stamps_id"].asInt)
            preferences.set("name", userData["name"].asString)
            preferences.set("mobileNumber", userData["mobile_number"].asString)
            preferences.set("status", userData["status"].asInt)
            // A JSON null email is skipped, so any email stored earlier stays in place.
            if (!userData["email"].isJsonNull) {
                preferences.set("email", userData["email"].asString)
            }
        }
    }

    fun clear(context: Context) {
        Preferences(context).clear()

        // Deletes every object of every model in the default Realm inside one transaction, then
        // closes this instance.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.deleteAll()
        realm.commitTransaction()
        realm.close()

        val loginActivity = Intent(context, LoginActivity::class.java)
        loginActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(loginActivity)
        (context as Activity).finish()
    }

    fun getFirstName(preferences: Preferences): String {
        // Keeps the text before the first space, so "Ana Lee" gives "Ana". A name without spaces
        // is returned whole.
        return preferences.getString("name").split(" ")[0]
    }

    fun getStamps(preferences: Preferences) : String {
        return "${preferences.getInt("stamps")}"
    }

    fun getBalance(preferences: Preferences): String {
        return "${preferences.getInt("balance")}"
    }

}
