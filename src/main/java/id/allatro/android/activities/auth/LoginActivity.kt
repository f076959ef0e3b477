/*
 * Takes a mobile number typed without its country code and rejects it as soon as its first
 * character is not 8. On login it passes the number, with +62 prepended, to
 * VerificationOTPActivity. The TextWatcher added in onCreate clears the field and shows an alert
 * when the leading character is wrong. loginButtonOnClick then requires at least 7 characters, via
 * Validator.validateMinLength, before starting the next screen.
 */
package id.allatro.android.activities.auth

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import id.allatro.android.R
import id.allatro.android.core.Alert
import id.allatro.android.core.Validator

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        val mobileNumberEditText = findViewById<EditText>(R.id.mobileNumberEditText)
        val mobileNumberWatcher = object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.isBlank()) return
                // Only the first character is checked, so pasting 0812 clears the whole field
                // while 812 is kept.
                val digit = editable.toString().substring(0, 1)
                if (digit != "8") {
                    Alert.dialog(this@LoginActivity, "Nomor ponsel harus dimulai dengan angka 8")
                    // Clearing the text fires afterTextChanged again, but the blank check above
                    // returns at once, so there is no loop.
                    this@LoginActivity.findViewById<EditText>(R.id.mobileNumberEditText).setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }
        mobileNumberEditText.addTextChangedListener(mobileNumberWatcher)
    }

    fun loginButtonOnClick(view: View) {
        val mobileNumberEditText = findViewById<EditText>(R.id.mobileNumberEditText)
        if (!Validator.validateMinLength(mobileNumberEditText, 7)) {
            Alert.dialog(this, "Masukan nomor ponsel yang aktif")
            return
        }
        val intent = Intent(this, VerificationOTPActivity::class.java)
        // For example, 81234567 is sent as +6281234567 under the mobileNumber extra.
        intent.putExtra("mobileNumber", "+62" + findViewById<EditText>(R.id.mobileNumberEditText).text)
        startActivity(intent)
    }

    fun registrationButtonOnClick(view: View) {
        startActivity(Intent(this, RegistrationActivity::class.java))
    }
}
