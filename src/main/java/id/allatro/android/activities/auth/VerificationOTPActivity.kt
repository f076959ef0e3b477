/*
 * Verifies the phone number passed in the "mobileNumber" extra with Firebase phone auth, then asks
 * the app server whether that number needs to register. A code arrives through the shared
 * callbacks, which store verificationId and resendToken for the manual-entry and resend buttons.
 * Auto-verification or a typed code both lead into signInWithPhoneAuthCredential. That runs
 * sign-in, then getToken, then mobileNumberCheck, and each step starts only from the previous
 * one's success. The loading dialog spans these asynchronous steps, and countDown gates resending.
 */
package id.allatro.android.activities.auth

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import id.allatro.android.R
import id.allatro.android.core.API
import id.allatro.android.core.Alert
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import id.allatro.android.core.Utils

import kotlinx.android.synthetic.main.activity_verification_otp.*

import java.util.concurrent.TimeUnit

class VerificationOTPActivity : AppCompatActivity() {

    lateinit var loadingDialog: LoadingDialog
    lateinit var preferences: Preferences

    /**
     * Set from the intent extra in onCreate and reused for the first request, resends, the server
     * check and the registration hand-off.
     */
    lateinit var mobileNumber : String
    lateinit var firebaseAuth : FirebaseAuth
    lateinit var callbacks : PhoneAuthProvider.OnVerificationStateChangedCallbacks

    /**
     * Null until onCodeSent fires; each resend's onCodeSent overwrites it with the newer id.
     */
    var verificationId : String? = null
    /**
     * Handed back to verifyPhoneNumber on resend so Firebase treats it as a resend for the same
     * number.
     */
    var resendToken : PhoneAuthProvider.ForceResendingToken? = null

    /**
     * Seconds left before a resend is allowed; 0 means allowed. It starts at 60, so resending is
     * blocked even before the first tick.
     */
    var countDown = 60
    var countDownTimer: CountDownTimer? = null
    /**
     * Fresh Firebase ID token stored by getToken and sent as firebase_token; retries of
     * mobileNumberCheck reuse it without fetching again.
     */
    var userToken : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_otp)

        loadingDialog = LoadingDialog(this@VerificationOTPActivity)
        firebaseAuth = FirebaseAuth.getInstance()
        preferences = Preferences(this@VerificationOTPActivity)
        mobileNumber = intent.getStringExtra("mobileNumber")

        informationTextView.text = "Kode untuk verifikasi telah dikirim ke $mobileNumber"

        // One callbacks object serves both the first request and every resend, so all results land
        // in the same handlers.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Firebase supplied a credential itself, so sign-in proceeds without the user typing
            // the code.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Utils.dismissDialog(loadingDialog)
                signInWithPhoneAuthCredential(credential)
            }

            // Each failure branch goes through showForceDialog, whose OK button closes the screen,
            // so the user must start over.
            override fun onVerificationFailed(e: FirebaseException) {
                Utils.dismissDialog(loadingDialog)

                if (e is FirebaseAuthInvalidCredentialsException) {
                    showForceDialog(e.message!!)
                } else if (e is FirebaseTooManyRequestsException) {
                    showForceDialog("Sedang tidak dapat mengirim verifikasi kode, Silahkan hubungi Call Centre Kami")
                } else {
                    showForceDialog("Terdapat masalah, Silahkan coba lagi")
                }
            }

            // Stores the id needed by otpButtonOnClick and the token needed by
            // resendButtonOnClick.
            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                Utils.dismissDialog(loadingDialog)
                this@VerificationOTPActivity.verificationId = verificationId
                resendToken = token
            }
        }

        loadingDialog.show()
        // The 60-second verification timeout matches the 60-second resend countdown started next.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60, TimeUnit.SECONDS, this@VerificationOTPActivity, callbacks)
        startCountDown()
    }

    fun startCountDown() {
        // The countdown lasts 60 seconds and ticks every second. countDown stays nonzero until
        // onFinish, so resendButtonOnClick refuses resends until then. onDestroy cancels it.
        countDownTimer = object : CountDownTimer( 60 * 1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59,999 ms left shows 59.
                countDown = (millisUntilFinished / 1000).toInt()
                resendButton.text = "Kirim Ulang : " + countDown
                resendButton.alpha = 0.3F
            }

            override fun onFinish() {
                // Reaching 0 is what unlocks resendButtonOnClick.
                this@VerificationOTPActivity.countDown = 0
                resendButton.text = "Kirim Ulang"
                resendButton.alpha = 1F
            }

        }.start()
    }

    override fun onDestroy() {
        // Cancelling stops later ticks from writing to the views of a destroyed activity.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    fun backButtonOnClick(view: View) {
        finish()
    }

    fun otpButtonOnClick(view: View) {
        // verificationId is set only by onCodeSent. Until then the user is asked to wait.
        val verificationId = this.verificationId
        if (verificationId == null) {
            Alert.dialog(this, "Mohon tunggu, kode verifikasi sedang dikirim")
            return
        }
        val credential = PhoneAuthProvider.getCredential(verificationId, otpEditText.text.toString())
        signInWithPhoneAuthCredential(credential)
    }

    fun resendButtonOnClick(view: View) {
        // Non-zero while a countdown is running, so the message shows the seconds remaining.
        if (countDown != 0) {
            Alert.dialog(this, "Harap tunggu ${countDown} detik lagi untuk kirim ulang OTP")
            return
        }

        loadingDialog.show()
        // Passing resendToken requests a resend for the same number; the new onCodeSent replaces
        // verificationId.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60, TimeUnit.SECONDS, this@VerificationOTPActivity, callbacks, this.resendToken)
        // Dims the button at once rather than waiting for the first tick.
        resendButton.alpha = 0.3F
        startCountDown()
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The dialog stays up through getToken and mobileNumberCheck. It is dismissed in the
        // server callback, or on a sign-in or token failure.
        loadingDialog.show()
        // Binding the listener to this activity scopes it to the activity's lifecycle.
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this, OnCompleteListener {
                if (it.isSuccessful) {
                    getToken()
                } else {
                    Utils.dismissDialog(loadingDialog)

                    // A wrong code only shows a dismissible alert so the user can type it again;
                    // any other failure closes the screen.
                    if (it.exception is FirebaseAuthInvalidCredentialsException) {
                        Alert.dialog(this, "Kode tidak valid")
                    } else {
                        showForceDialog("Terdapat masalah, Silahkan coba lagi")
                    }
                }
            })
    }

    fun getToken() {
        // currentUser is set by the successful sign-in that triggers this call, and true forces a
        // token refresh rather than a cached one.
        FirebaseAuth.getInstance().currentUser!!.getIdToken(true).addOnCompleteListener(OnCompleteListener { tokenTask ->
            if (tokenTask.isSuccessful) {
                userToken = tokenTask.result!!.token
                mobileNumberCheck()
            } else {
                Utils.dismissDialog(loadingDialog)
                showForceDialog("Terdapat masalah, Silahkan coba lagi")
            }
        })
    }

    fun mobileNumberCheck() {
        val jsonParams = API.getJSONParams(this@VerificationOTPActivity)
        jsonParams.addProperty("mobile_number", mobileNumber)
        jsonParams.addProperty("firebase_token", userToken)
        val future = API.createPostRequest(this@VerificationOTPActivity, "auth/mobile-number-check", jsonParams)

        // The dialog is dismissed on every outcome before the response is examined.
        future!!.setCallback { e, result ->
            Utils.dismissDialog(loadingDialog)

            // A null result means the request itself failed; a null body means no parsed JSON came
            // back. Both offer a retry.
            if (result == null) {
                showRetryMobileNumberCheckDialog("Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
            } else if (result.result == null) {
                showRetryMobileNumberCheckDialog("Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
            } else {
                val responseCode = result.headers.code()
                val responseBody = result.result

                // A 403 prompts for login and also falls into the non-200 branch below, so
                // handleErrorResponse runs for it too.
                if (responseCode == 403) {
                    API.promptForLogin(this@VerificationOTPActivity)
                }

                if (responseCode != 200) {
                    API.handleErrorResponse(this@VerificationOTPActivity, responseCode, responseBody)
                    return@setCallback
                }

                // The server's registration_required flag chooses the route. The registration
                // screen receives the same number, and finish keeps Back from returning to
                // verification.
                if (responseBody.get("registration_required").asBoolean) {
                    val intent = Intent(this@VerificationOTPActivity, RegistrationActivity::class.java)
                    intent.putExtra("mobileNumber", mobileNumber)
                    startActivity(intent)
                    finish()
                } else {
                    Session.bootstrap(this@VerificationOTPActivity, responseBody)
                }
            }
        }
    }

    /**
     * Used for errors the screen cannot recover from; its only button closes the activity.
     */
    fun showForceDialog(message : String) {
        val builder = AlertDialog.Builder(this@VerificationOTPActivity)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _, _ ->
            finish()
        }

        builder.show()
    }

    /**
     * Retry reruns only the server check with the stored userToken; Firebase sign-in is not
     * repeated.
     */
    fun showRetryMobileNumberCheckDialog(message : String) {
        val builder = AlertDialog.Builder(this@VerificationOTPActivity)
        builder.setMessage(message)
        builder.setPositiveButton("Coba Lagi") { _, _ ->
            loadingDialog.show()
            mobileNumberCheck()
        }

        builder.show()
    }

}
