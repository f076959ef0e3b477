/*
 * Sets up the app process: the default local database configuration with its schema version and
 * migration, then the crash reporting identifier. The companion's token sender can be called from
 * anywhere that has a Context. It is where the push token reaches local settings and, for a
 * signed-in user, the server.
 */
package id.allatro.android.core

import android.app.Application
import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import id.allatro.android.models.Migration
import io.realm.Realm
import io.realm.RealmConfiguration

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Realm.init must run before any configuration is built or set as the default.
        Realm.init(this)
        // Version 5 is the one that Migration's last step (from 4) upgrades to.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(5).migration(Migration()).build())
        Utils.setupCrashlyticsIdentifier(this)
    }

    companion object {

        /**
         * Keeps the push token as gcm_key and, when signed in, sends it to the API without waiting
         * for the answer.
         */
        fun sendFCMTokenIfNeeded(context: Context) {
            // When there is no token yet, nothing is stored or sent.
            val token = FirebaseInstanceId.getInstance().token ?: return
            Preferences(context).set("gcm_key", token)
            if (Session.isAuthenticated(context)) {
                val params = API.getJSONParams(context)
                params.addProperty("gcm_key", token)
                API.createPostRequest(context, "profiles/gcm-key", params)
            }
        }
    }
}
