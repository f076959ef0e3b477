/*
 * Checks where the splash screen routes: with no session it starts the login screen, and after
 * signIn the same launch starts the tab screen instead.
 */
package id.allatro.android

import id.allatro.android.activities.SplashScreenActivity
import id.allatro.android.activities.TabActivity
import id.allatro.android.activities.auth.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launchOpensLoginWhenSignedOutAndTabsWithASession() {
        assertEquals(LoginActivity::class.java.name, started(launch(SplashScreenActivity::class.java)))
        signIn()
        assertEquals(TabActivity::class.java.name, started(launch(SplashScreenActivity::class.java)))
    }
}
