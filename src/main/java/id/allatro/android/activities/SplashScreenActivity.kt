/*
 * Routes each launch: an authenticated session opens TabActivity, otherwise LoginActivity. The
 * call to finish removes the splash from the back stack, so Back does not return to it.
 */
package id.allatro.android.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import id.allatro.android.activities.auth.LoginActivity
import id.allatro.android.core.Session

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = if (Session.isAuthenticated(this)) {
            Intent(this, TabActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
