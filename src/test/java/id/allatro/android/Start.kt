/*
 * Builds the splash activity from the package's launcher intent under Robolectric, then builds the
 * activity it started from that same intent and prints the api.base_url property and the texts
 * under its window.
 */
package id.allatro.android

import android.content.Intent
import id.allatro.android.activities.SplashScreenActivity
import org.junit.Test
import org.robolectric.Robolectric

/** The start command: launches the app by its launcher intent and prints the screen it lands on. */
class Start : AppTest() {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        // Fails with a NullPointerException if the splash screen started no activity.
        val next = nextStarted(splash)!!
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        waitUntil { true }
        println("API server at ${System.getProperty("api.base_url")}")
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }
}
