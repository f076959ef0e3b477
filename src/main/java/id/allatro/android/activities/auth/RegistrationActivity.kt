/*
 * Collects a user's name, email, phone, birthday and gender on one screen and posts them to the
 * "auth/registration" endpoint. Gender and birthday live in fields that the button and date-picker
 * handlers set before submit reads them. registerButtonOnClick validates the form, shows a loading
 * dialog and sends the request. Its callback either passes a 200 body to Session.bootstrap, opens
 * EmailOTPActivity for an already-registered email, or shows an alert.
 */
package id.allatro.android.activities.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import id.allatro.android.R
import id.allatro.android.core.API
import id.allatro.android.core.Alert
import id.allatro.android.core.DatePickerDialog
import id.allatro.android.core.DateUtils
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Session
import id.allatro.android.core.Utils
import id.allatro.android.core.Validator
import java.util.Calendar

class RegistrationActivity : AppCompatActivity() {

    /**
     * Stays 0 until a gender button is tapped. The male button sets 1 and the female button sets
     * 2. Submit refuses to send while it is 0 and otherwise sends the number as is.
     */
    var gender = 0
    /**
     * Starts as the current date and seeds the picker. A picker selection replaces it, and it is
     * sent in ISO form both in the request and in the email-OTP extras.
     */
    var birthday: Calendar = Calendar.getInstance()

    lateinit var datePickerDialog: DatePickerDialog
    lateinit var inputMethodManager: InputMethodManager
    /**
     * Only set from the error fields of a non-200 response, so the fallback alert checks
     * isInitialized before reading it.
     */
    lateinit var errorDescription: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val phoneEditText = findViewById<EditText>(R.id.phoneEditText)
        // Prefills the phone field from the "mobileNumber" extra. Submit reads whatever the field
        // holds then, edited or not.
        phoneEditText.setText(intent.getStringExtra("mobileNumber"))

        // The picker is built once around the birthday calendar. Its handler replaces that
        // calendar and writes the display string into birthdayTextView, which is the text the
        // birthday check at submit looks at.
        datePickerDialog = DatePickerDialog(birthday, object : DatePickerDialog.Handler {
            override fun onDateSelected(dateSelected: Calendar) {
                birthday = dateSelected
                val birthdayTextView = findViewById<TextView>(R.id.birthdayTextView)
                birthdayTextView.text = DateUtils.toDisplayString(birthday.getTime())

            }
        })
    }

    /**
     * Sets this button to full opacity and the other to 0.3, so only the chosen gender looks
     * active.
     */
    fun buttonMaleOnClick(view: View) {
        val buttonMale = findViewById<RelativeLayout>(R.id.buttonMale)
        buttonMale.alpha = 1F

        val buttonFemale = findViewById<RelativeLayout>(R.id.buttonFemale)
        buttonFemale.alpha = 0.3F

        gender = 1
    }

    /**
     * Mirror of buttonMaleOnClick with the roles swapped.
     */
    fun buttonFemaleOnClick(view: View) {
        val buttonFemale = findViewById<RelativeLayout>(R.id.buttonFemale)
        buttonFemale.alpha = 1F

        val buttonMale = findViewById<RelativeLayout>(R.id.buttonMale)
        buttonMale.alpha = 0.3F

        gender = 2
    }

    fun registerButtonOnClick(view: View) {
        val nameEditText = findViewById<EditText>(R.id.nameEditText)

        // Checks run in order: name (at least 3 characters), email, birthday, gender. The first
        // failure shows an alert and returns before any request is built.
        if(!Validator.validateMinLength(nameEditText, 3)) {
            Alert.dialog(this, "Mohon masukan nama sesuai KTP")
            return
        }

        val emailEditText = findViewById<EditText>(R.id.emailEditText)

        if(!Validator.validateEmail(emailEditText)) {
            Alert.dialog(this, "Mohon masukan email yang valid")
            return
        }

        val birthdayEditText = findViewById<TextView>(R.id.birthdayTextView)

        // Checks the displayed text rather than the calendar, because the calendar always holds a
        // date and the text is only filled after a pick.
        if(!Validator.validateMinLength(birthdayEditText, 1)) {
            Alert.dialog(this, "Mohon masukan tanggal lahir")
            return
        }

        if(gender == 0) {
            Alert.dialog(this, "Mohon pilih jenis kelamin")
            return
        }

        // Starts from the shared params from API.getJSONParams, then re-reads each field from its
        // view.
        val params = API.getJSONParams(this)
        params.addProperty("name", findViewById<EditText>(R.id.nameEditText).text.toString())
        params.addProperty("email", findViewById<EditText>(R.id.emailEditText).text.toString())
        params.addProperty("mobile_number", findViewById<EditText>(R.id.phoneEditText).text.toString())
        params.addProperty("gender", gender)
        params.addProperty("birthday", DateUtils.toISOString(birthday.getTime()))

        // Shown before sending and dismissed first in the callback, so it closes whatever the
        // outcome.
        val loadingDialog = LoadingDialog(this@RegistrationActivity)
        loadingDialog.show()
        val request = API.createPostRequest(this, "auth/registration", params)
        request!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                Utils.dismissDialog(loadingDialog)
                // Falls back to 0 when there is no response or no headers.
                var code: Int = response?.headers?.code() ?: 0
                var json: JsonObject?  = response?.result

                // A missing response or body is reported as a connection failure before the status
                // is looked at.
                if(json == null) {
                    Alert.dialog(this@RegistrationActivity, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
                    return
                }

                // On success the whole body goes to Session.bootstrap and nothing else is shown.
                if(code == 200) {
                    Session.bootstrap(this@RegistrationActivity, json)
                    return
                }

                if(code == 0) {
                    Alert.dialog(this@RegistrationActivity, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
                    return
                }

                if(json.get("error_description") != null) {
                    errorDescription = json.get("error_description").asString
                }

                // When both fields are present, error_message wins because it is assigned last.
                if(json.get("error_message") != null) {
                    errorDescription = json.get("error_message").asString
                }

                var errorCode = json.get("error_code")?.asString

                if(errorCode != null) {
                    // Forwards the same form values and the ISO birthday to EmailOTPActivity,
                    // together with the server's error text.
                    if(errorCode == "email_already_registered") {
                        val i = Intent(this@RegistrationActivity, EmailOTPActivity::class.java)

                        i.putExtra("errorDescription", errorDescription.toString())
                        i.putExtra("name", findViewById<EditText>(R.id.nameEditText).text.toString())
                        i.putExtra("email", findViewById<EditText>(R.id.emailEditText).text.toString())
                        i.putExtra("mobile_number", findViewById<EditText>(R.id.phoneEditText).text.toString())
                        i.putExtra("gender", gender)
                        i.putExtra("birthday", DateUtils.toISOString(birthday.getTime()))

                        startActivity(i)
                        return
                    }
                }

                // With no error text from the server, a generic apology is shown.
                if(this@RegistrationActivity::errorDescription.isInitialized) {
                    Alert.dialog(this@RegistrationActivity, errorDescription)
                } else {
                    Alert.dialog(this@RegistrationActivity, "Maaf, kami tidak dapat memenuhi permintaan Anda. Mohon tunggu beberapa saat dan coba lagi.")
                }
            }
        })
    }

    fun birthdayTextViewOnClick(view: View) {
        // Reopens the single picker instance built in onCreate.
        datePickerDialog.show(supportFragmentManager, datePickerDialog.tag)
    }
}
