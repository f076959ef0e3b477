/*
 * Robolectric tests of the sign-in flow. They cover number entry on login, SMS code verification
 * with resend throttling, registration with its field checks and server errors, and email PIN
 * confirmation for an email already in use. Helpers find buttons by their visible text, type into
 * fields, wait for the next started activity, and read SMS codes from the PhoneAuthProvider log
 * tag. A session counts as opened when the tab screen starts with showHowTo and a session key is
 * stored.
 */
package id.allatro.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import id.allatro.android.activities.TabActivity
import id.allatro.android.activities.auth.EmailOTPActivity
import id.allatro.android.activities.auth.LoginActivity
import id.allatro.android.activities.auth.RegistrationActivity
import id.allatro.android.activities.auth.VerificationOTPActivity
import id.allatro.android.core.DatePickerDialog
import id.allatro.android.core.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration

class AuthTest : AppTest() {
    /**
     * Returns the view and all its descendants, depth-first, with each parent before its children.
     */
    private fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Matches only non-editable text views, so a field that holds the same text is never tapped.
     */
    private fun Activity.tap(text: String) =
            views(findViewById(android.R.id.content)).first { it is TextView && it !is EditText && it.text.toString() == text }.performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Polls until any intent is started, then fails if it names the wrong screen.
     */
    private fun next(activity: Activity, type: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil { intent = nextStarted(activity); intent != null }
        assertEquals(type.name, intent!!.component!!.className)
        return intent!!
    }

    /**
     * Log lines read "SMS to <phone>:" and then the message; the code is the message's last word.
     */
    private fun sms(phone: String) = ShadowLog.getLogsForTag("PhoneAuthProvider").filter { it.msg.startsWith("SMS to $phone:") }

    /**
     * A set verificationId means the code has been sent.
     */
    private fun verify(phone: String): VerificationOTPActivity =
            launch(VerificationOTPActivity::class.java, Intent().putExtra("mobileNumber", phone)).also { a -> waitUntil { a.verificationId != null } }

    private fun pickBirthday(activity: RegistrationActivity) {
        activity.findViewById<View>(R.id.birthdayTextView).performClick()
        waitUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        // The picker is the only fragment at this point.
        val dialog = (activity.supportFragmentManager.fragments.first() as DatePickerDialog).dialog as android.app.DatePickerDialog
        // The month is zero-based, so 4 is May and the field reads 05 Mei 1990.
        dialog.updateDate(1990, 4, 5)
        dialog.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    private fun register(phone: String, email: String): RegistrationActivity =
            launch(RegistrationActivity::class.java, Intent().putExtra("mobileNumber", phone)).apply {
                type(R.id.nameEditText, "Sari Dewi")
                type(R.id.emailEditText, email)
                pickBirthday(this)
                findViewById<View>(R.id.buttonFemale).performClick()
            }

    private fun assertSessionOpened(activity: Activity) {
        // A new session must start the tab screen with its how-to shown.
        assertTrue(next(activity, TabActivity::class.java).getBooleanExtra("showHowTo", false))
        assertTrue(Preferences(app).getString("sessionKey").isNotEmpty())
    }

    @Test
    fun loginChecksTheNumberAndOpensVerification() {
        val login = launch(LoginActivity::class.java)
        // A number that starts with 7 is refused as soon as it is typed, and the field is cleared.
        login.type(R.id.mobileNumberEditText, "71234567")
        assertEquals("Nomor ponsel harus dimulai dengan angka 8", alertText())
        assertEquals("", login.findViewById<EditText>(R.id.mobileNumberEditText).text.toString())
        // 812345 starts correctly but is too short, so no screen starts.
        login.type(R.id.mobileNumberEditText, "812345")
        login.tap("MASUK")
        assertEquals("Masukan nomor ponsel yang aktif", alertText())
        assertNull(nextStarted(login))
        login.type(R.id.mobileNumberEditText, "81234567890")
        login.tap("MASUK")
        // 81234567890 is sent on with the country prefix, which gives PHONE.
        assertEquals(PHONE, next(login, VerificationOTPActivity::class.java).getStringExtra("mobileNumber"))
    }

    @Test
    fun verificationWithTheSentCodeOpensTheSessionOfAKnownNumber() {
        val otp = verify(PHONE)
        assertEquals("Kode untuk verifikasi telah dikirim ke $PHONE", otp.findViewById<TextView>(R.id.informationTextView).text.toString())
        // Types the code taken from the newest SMS for the number.
        otp.type(R.id.otpEditText, sms(PHONE).last().msg.substringAfterLast(" "))
        otp.tap("VERIFIKASI")
        assertSessionOpened(otp)
        // The user token is built from the verified phone number.
        assertEquals("phone:$PHONE", otp.userToken)
    }

    @Test
    fun verificationRejectsWrongCodesThrottlesResendAndSendsUnknownNumbersToRegistration() {
        // Created but not resumed, so no code has been sent yet and verifying asks the user to
        // wait.
        Robolectric.buildActivity(VerificationOTPActivity::class.java, Intent(app, VerificationOTPActivity::class.java).putExtra("mobileNumber", PHONE)).create().get().apply {
            assertNull(verificationId)
            tap("VERIFIKASI")
            assertEquals("Mohon tunggu, kode verifikasi sedang dikirim", alertText())
        }
        // The first image view closes the screen.
        verify(PHONE).apply { views(findViewById(android.R.id.content)).first { it is ImageView }.performClick(); assertTrue(isFinishing) }
        // A number the server does not know.
        val phone = "+628111111111"
        val otp = verify(phone)
        otp.type(R.id.otpEditText, "0")
        otp.tap("VERIFIKASI")
        waitUntil { alertText() == "Kode tidak valid" }
        // A resend right away is refused with a wait message, and no second SMS is sent.
        otp.findViewById<View>(R.id.resendButton).performClick()
        assertTrue(alertText()!!.startsWith("Harap tunggu "))
        assertEquals(1, sms(phone).size)
        // Moving the main looper's clock ahead 61 seconds ends the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        otp.findViewById<View>(R.id.resendButton).performClick()
        assertEquals(2, sms(phone).size)
        // One idle pass of the main looper before the new code is typed.
        waitUntil { true }
        otp.type(R.id.otpEditText, sms(phone).last().msg.substringAfterLast(" "))
        otp.tap("VERIFIKASI")
        // A verified unknown number goes to registration, carrying the number.
        assertEquals(phone, next(otp, RegistrationActivity::class.java).getStringExtra("mobileNumber"))
    }

    @Test
    fun registrationWithAPickedBirthdayOpensTheSession() {
        val registration = register("+628111111111", "sari@example.com")
        // The picked date is shown in the display format.
        assertEquals("05 Mei 1990", registration.findViewById<TextView>(R.id.birthdayTextView).text.toString())
        registration.tap("DAFTAR")
        assertSessionOpened(registration)
        // Registration stores the user's name locally.
        assertEquals("Sari Dewi", Preferences(app).getString("name"))
    }

    @Test
    fun registrationAlertsOnMissingFieldsAndShowsTheServerError() {
        val registration = launch(RegistrationActivity::class.java, Intent().putExtra("mobileNumber", PHONE))
        // A two-letter name is refused before anything is sent.
        registration.type(R.id.nameEditText, "Sa")
        registration.tap("DAFTAR")
        assertEquals("Mohon masukan nama sesuai KTP", alertText())
        registration.type(R.id.nameEditText, "Sari Dewi")
        // An address with nothing after the @ is refused.
        registration.type(R.id.emailEditText, "sari@")
        registration.tap("DAFTAR")
        assertEquals("Mohon masukan email yang valid", alertText())
        registration.type(R.id.emailEditText, "sari@example.com")
        registration.tap("DAFTAR")
        assertEquals("Mohon masukan tanggal lahir", alertText())
        pickBirthday(registration)
        registration.tap("DAFTAR")
        assertEquals("Mohon pilih jenis kelamin", alertText())
        registration.findViewById<View>(R.id.buttonMale).performClick()
        registration.tap("DAFTAR")
        // PHONE belongs to the seed user, so the server refuses the registration.
        waitUntil { alertText() == "Nomor handphone sudah terdaftar" }
        // A plain server that always answers 500 with an error_message.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        plain.createContext("/") { it.sendResponseHeaders(500, 0); it.responseBody.write("""{"error_message": "Server sibuk"}""".toByteArray()); it.close() }
        plain.start()
        // Repoints BASE_URL, so the next tap reaches the plain server.
        System.setProperty("api.base_url", "http://127.0.0.1:${plain.address.port}")
        registration.tap("DAFTAR")
        waitUntil { alertText() == "Server sibuk" }
        // With that server stopped, the next tap gets no answer and shows the connection-failure
        // message.
        plain.stop(0)
        registration.tap("DAFTAR")
        waitUntil { alertText() == "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi" }
    }

    @Test
    fun registeredEmailAsksForThePinThatOpensTheSession() {
        // The email belongs to the seed user, so registering asks for an email PIN.
        val registration = register("+628111111111", "budi@example.com")
        registration.tap("DAFTAR")
        val intent = next(registration, EmailOTPActivity::class.java)
        // The extras carry the form, with the birthday in ISO form.
        assertEquals(listOf("Sari Dewi", "budi@example.com", "+628111111111", "1990-05-05"),
                listOf("name", "email", "mobile_number", "birthday").map { intent.getStringExtra(it) })
        // 2 is what the female button sets.
        assertEquals(2, intent.getIntExtra("gender", 0))
        // Intent(intent) copies the extras for a new launch.
        val email = launch(EmailOTPActivity::class.java, Intent(intent))
        email.tap("KONFIRMASI")
        assertEquals("Harap masukan PIN yang telah Anda terima.", alertText())
        email.type(R.id.otpEditText, "x")
        email.tap("KONFIRMASI")
        waitUntil { alertText() == "PIN tidak valid" }
        // The server reports the PIN it issued for the email.
        email.type(R.id.otpEditText, server.emailPin("budi@example.com"))
        email.tap("KONFIRMASI")
        assertSessionOpened(email)
        // With the API server stopped, confirming shows the connection-failure message.
        server.stop()
        launch(EmailOTPActivity::class.java, Intent(intent)).apply { type(R.id.otpEditText, "1"); tap("KONFIRMASI") }
        waitUntil { alertText() == "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi" }
    }
}
