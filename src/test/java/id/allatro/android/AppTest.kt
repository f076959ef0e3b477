/*
 * Shared base for the app's Robolectric tests. Each test gets its own API server on a free port,
 * the api.base_url property pointed at it, and an emptied local database. The helpers drive the
 * main looper, open a session, call the server directly, decode QR images, and read views, started
 * intents and dialogs.
 */
package id.allatro.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import apiserver.ApiServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Starts the API server replacement for each test, with an empty local database. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 takes any free port, and server.port() reports which one.
        server = ApiServer.start(0)
        // BASE_URL is read on each use, so this redirects every later app request.
        System.setProperty("api.base_url", "http://127.0.0.1:${server.port()}")
        // Empties Realm in its own transaction so that no orders leak between tests.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds: Ion answers on it. */
    fun waitUntil(condition: () -> Boolean) {
        // A ten-second limit; after it, check throws with timed out.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // idle runs every task queued on the main looper, including Ion callbacks posted since
            // the last pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Opens a session for the seed user as auth/mobile-number-check answers it. */
    fun signIn(): JsonObject {
        // The answer for the seed number carries session_key and user.
        val response = call("auth/mobile-number-check", """{"mobile_number": "$PHONE"}""")
        // Stored under sessionKey, the key that API.getJSONParams reads.
        Preferences(app).set("sessionKey", response["session_key"].asString)
        Session.saveUserData(app, response.getAsJsonObject("user"), false)
        return response
    }

    /** The server's JSON answer to path: a POST of body, or a GET without one. */
    fun call(path: String, body: String? = null): JsonObject {
        // Uses the server's port directly, not BASE_URL, so it still works after a test repoints
        // the property.
        val connection = URL("http://127.0.0.1:${server.port()}/$path").openConnection() as HttpURLConnection
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send a POST.
            connection.doOutput = true
            connection.outputStream.write(body.toByteArray())
        }
        // Error answers keep their JSON in errorStream, so a 4xx body such as session_expired
        // still parses.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JsonParser.parseReader(stream.reader()).asJsonObject
    }

    /** The text of the QR code that the image shows. */
    fun qrText(image: ImageView): String {
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // Holds one int per pixel in row-major order, with a stride equal to the width.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // HybridBinarizer turns the luminance into black and white for the reader; decode throws
        // when no QR code is found.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /**
     * setup runs the activity up to resumed and visible, so its views exist when this returns.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
            Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /**
     * Pops the next started intent, so each one is seen only once.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun started(activity: Activity) = nextStarted(activity)!!.component!!.className

    fun content(activity: AppCompatActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.content)

    /** The message of the newest dialog that shows one. */
    fun alertText(): String? = ShadowDialog.getShownDialogs().reversed().filter { it.isShowing }
            .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }.firstOrNull()

    /**
     * Skips hidden views and their children, drops blank text, and walks groups depth-first.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun Dialog.click(which: Int) = (this as android.support.v7.app.AlertDialog).getButton(which).performClick()

    companion object {
        const val PHONE = "+6281234567890"
    }
}
