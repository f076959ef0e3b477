/*
 * Shows the user's profile from values cached in Preferences and lets the user log out, open
 * contact us, or turn on redemption. onCreate fills in the name, stamps, balance, membership tier
 * and app version, then refreshes the redemptionEnabled flag from profiles/details. setupUI styles
 * the redemption button from that flag, so each path that changes the flag writes Preferences
 * first and then calls setupUI. Logout asks for confirmation, posts auth/logout and calls
 * Session.clear when the request completes.
 */
package id.allatro.android.activities.auth

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import id.allatro.android.R
import id.allatro.android.activities.ContactUsActivity
import id.allatro.android.core.API
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import id.allatro.android.core.Utils

class ProfileActivity : AppCompatActivity() {
    /**
     * Assigned at the start of onCreate. The click handlers and async callbacks read it later, so
     * reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        preferences = Preferences(this@ProfileActivity)
        // Runs before the network refresh, so the button first reflects the cached flag and is
        // redrawn only if the server sends a value.
        setupUI();

        val nameTextView = findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = preferences.getString("name")

        val stampsTextView = findViewById<TextView>(R.id.stampsTextView)
        stampsTextView.text = preferences.getInt("stamps").toString()

        val balanceTextView = findViewById<TextView>(R.id.balanceTextView)
        // The balance is shown as raw digits with no grouping, so 15000 appears as Rp. 15000.
        balanceTextView.text = "Rp. " + preferences.getLong("balance").toString()

        API.createGetRequest(this, "profiles/details", API.getJSONParams(this))!!
        .setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(error: Exception?, response: Response<JsonObject>?) {
                API.handleIonResponse(this@ProfileActivity, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // Only a non-null value overwrites the cached flag and triggers a redraw;
                        // a JSON null keeps the previous value.
                        if (!response.get("redemptionEnabled").isJsonNull) {
                            preferences.set("redemptionEnabled", response.get("redemptionEnabled").asBoolean)
                            setupUI();
                        }
                    }
                })
            }
        })

        // Status 300 maps to Gold and 200 to Silver; any other value, including an unset one,
        // falls through to Blue.
        when (preferences.getInt("status")) {
            300 -> {
                val memberTextView = findViewById<TextView>(R.id.memberTextView)
                memberTextView.text = "Gold Member"
                val memberIcon = findViewById<ImageView>(R.id.memberIcon)
                memberIcon.setImageResource(R.drawable.gold_member_icon)
            }
            200 -> {
                val memberTextView = findViewById<TextView>(R.id.memberTextView)
                memberTextView.text = "Silver Member"
                val memberIcon = findViewById<ImageView>(R.id.memberIcon)
                memberIcon.setImageResource(R.drawable.silver_member_icon)
            }
            else -> {
                val memberTextView = findViewById<TextView>(R.id.memberTextView)
                memberTextView.text = "Blue Member"
                val memberIcon = findViewById<ImageView>(R.id.memberIcon)
                memberIcon.setImageResource(R.drawable.blue_member_icon)
            }
        }

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionTextView = findViewById<TextView>(R.id.versionTextView)
        // Built from the installed package's own versionName and versionCode.
        versionTextView.text = "Version ${packageInfo.versionName} (${packageInfo.versionCode})"
    }

    fun closeIconOnClick(view: View) {
        finish()
    }

    fun logoutButtonOnClick(view: View) {
        val builder = AlertDialog.Builder(this@ProfileActivity)
        builder.setMessage("Anda yakin akan keluar?")
        builder.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val loadingDialog = LoadingDialog(this@ProfileActivity)
                loadingDialog.show()

                API.createPostRequest(this@ProfileActivity, "auth/logout", API.getJSONParams(this@ProfileActivity))!!
                        .setCallback(object: FutureCallback<Response<JsonObject>> {
                            override fun onCompleted(error: Exception?, response: Response<JsonObject>?) {
                                Utils.dismissDialog(loadingDialog)
                                // Runs on every completion, including network errors, because
                                // neither error nor response is checked here.
                                Session.clear(this@ProfileActivity)
                            }
                        })
            }
        })
        // With a null listener, the negative button just dismisses the dialog.
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    fun contactUsButtonOnClick(view: View) {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    fun enableRedemptionOnClick(view: View) {
        val dialog = LoadingDialog(this);
        dialog.show()

        API.createPostRequest(this, "redemptions/enable", API.getJSONParams(this))!!
            .setCallback(object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(error: Exception?, response: Response<JsonObject>?) {
                    Utils.dismissDialog(dialog)
                    API.handleIonResponse(this@ProfileActivity, response, object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            // The flag is set to true directly rather than read from the response
                            // body; setupUI then redraws the button.
                            preferences.set("redemptionEnabled", true)
                            setupUI();
                        }
                    })
                }
            })
    }

    fun setupUI() {
        // Enabled state only dims the button and changes its label, and it keeps its click
        // handler.
        if (preferences.getBoolean("redemptionEnabled")) {
            val enableRedemptionButton = findViewById<Button>(R.id.enableRedemption)
            enableRedemptionButton.alpha = 0.3f
            enableRedemptionButton.text = "PENUKARAN ANDA AKTIF"
        } else {
            val enableRedemptionButton = findViewById<Button>(R.id.enableRedemption)
            enableRedemptionButton.alpha = 1.0f
            enableRedemptionButton.text = "AKTIFKAN PENUKARAN"
        }
    }
}
