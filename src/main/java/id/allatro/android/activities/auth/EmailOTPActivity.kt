/*
 * Submits the one-time PIN typed on this screen, together with registration details carried in the
 * launching Intent, as a POST to auth/registration. onCreate only shows the email extra.
 * otpButtonOnClick checks the field, shows a LoadingDialog and builds the params on top of
 * API.getJSONParams. It reads name, email, mobile_number and birthday as string extras and gender
 * as an Int that defaults to 0. When the request completes, the dialog is dismissed and the
 * response goes to API.handleIonResponse, whose success callback passes the JSON to
 * Session.bootstrap.
 */
package id.allatro.android.activities.auth

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import id.allatro.android.R
import id.allatro.android.core.API
import id.allatro.android.core.Alert
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import id.allatro.android.core.Utils
import org.json.JSONException

class EmailOTPActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_otp)
        val userEmailTextView = findViewById<TextView>(R.id.userEmailTextView)
        // The email shown here is read from the same extra that is later sent as the email param,
        // so the two match.
        userEmailTextView.text = intent.getStringExtra("email")
    }

    fun otpButtonOnClick(view: View) {
        val otpEditText = findViewById<EditText>(R.id.otpEditText)
        // Only emptiness is checked, so any non-empty text of any length is sent as the OTP.
        if (otpEditText.text.length == 0) {
            Alert.dialog(this, "Harap masukan PIN yang telah Anda terima.")
            return
        }

        val context = this@EmailOTPActivity
        val dialog = LoadingDialog(context)
        dialog.show()

        val params = API.getJSONParams(context)
        try {
            params.addProperty("token", API.TOKEN)
            params.addProperty("name", intent.getStringExtra("name"))
            params.addProperty("email", intent.getStringExtra("email"))
            params.addProperty("mobile_number", intent.getStringExtra("mobile_number"))
            params.addProperty("gender", intent.getIntExtra("gender", 0))
            params.addProperty("birthday", intent.getStringExtra("birthday"))
            params.addProperty("gcm_key", Preferences(context).getString("gcm_key"))
            params.addProperty("email_verification_otp", otpEditText.text.toString())
        } catch (e: JSONException) {
            Crashlytics.logException(e)
            // The dialog is dismissed on this early return so it does not stay on screen with no
            // request running.
            dialog.dismiss()
            return
        }

        API.createPostRequest(context, "auth/registration", params)!!
                .setCallback(object: FutureCallback<Response<JsonObject>> {
                    override fun onCompleted(error: Exception?, response: Response<JsonObject>?) {
                        // This runs on every completion, failed or not, so the dialog is closed
                        // before the response is handled.
                        Utils.dismissDialog(dialog)
                        API.handleIonResponse(context, response, object: API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                Session.bootstrap(this@EmailOTPActivity, response)
                            }
                        })
                    }
                })
    }
}
