/*
 * Shows the signed-in user's greeting, stamps, balance and app version, plus links to contact, QR
 * code, web info pages and logout. onAttach stores the context that every later step
 * force-unwraps, so onCreateView and the click handlers depend on it having run first.
 * onCreateView binds the views, builds preferences, then starts a profile request whose success
 * writes stamps and balance into preferences and calls setupUI. onResume also calls setupUI, so
 * cached values show first and are replaced when the response arrives. Logout asks for
 * confirmation, posts a logout request and clears the session once that request completes.
 */
package id.allatro.android.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import id.allatro.android.R
import id.allatro.android.core.API
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import id.allatro.android.core.Utils

class SettingsFragment : Fragment() {

    lateinit var userNameTextView: TextView
    lateinit var stampsTextView: TextView
    lateinit var balanceTextView: TextView
    /**
     * Set in onAttach and null before the fragment is attached, yet read with !! throughout, which
     * relies on the fragment being attached whenever this code runs.
     */
    var fragmentContext: Context? = null
    lateinit var preferences: Preferences

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_settings, container, false)

        val versionTextView = view.findViewById(R.id.version) as TextView
        userNameTextView = view.findViewById(R.id.userNameTextView) as TextView
        stampsTextView = view.findViewById(R.id.stamps) as TextView
        balanceTextView = view.findViewById(R.id.balance) as TextView
        // Created before the request below because both its success callback and setupUI read from
        // it.
        preferences = Preferences(fragmentContext!!)

        val future = API.createGetRequest(
                fragmentContext!!,
                "profiles/details",
                API.getJSONParams(fragmentContext!!))
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                API.handleIonResponse(fragmentContext!!, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // Only fields that are not JSON null overwrite the stored values, so a
                        // null stamps or balance keeps the previously cached number.
                        if (!response["stamps"].isJsonNull) {
                            preferences.set("stamps", response["stamps"].asInt)
                        }
                        if (!response["balance"].isJsonNull) {
                            preferences.set("balance", response["balance"].asInt)
                        }

                        // Redraws from preferences after the write, so the screen shows the fresh
                        // values instead of those shown at onResume.
                        setupUI()
                    }
                })
            }

        })

        view.findViewById<RelativeLayout>(R.id.contactUsButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val contactUsIntent = Intent(fragmentContext, ContactUsActivity::class.java)
                startActivity(contactUsIntent)
            }
        })
        view.findViewById<RelativeLayout>(R.id.tncButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Each info page is the API base URL plus a fixed path, opened in WebViewActivity
                // through openWebView.
                openWebView(API.BASE_URL + "/website/terms_and_conditions")
            }
        })
        view.findViewById<RelativeLayout>(R.id.faqButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                openWebView(API.BASE_URL + "/website/faq")
            }
        })
        view.findViewById<RelativeLayout>(R.id.privacyPolicyButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                openWebView(API.BASE_URL + "/website/privacy_policy")
            }
        })
        view.findViewById<RelativeLayout>(R.id.logoutButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val dialogBuilder = AlertDialog.Builder(fragmentContext!!)
                dialogBuilder.setMessage("Anda yakin akan keluar?")

                dialogBuilder.setPositiveButton("Ya", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val loadingDialog = LoadingDialog(fragmentContext!!)
                        loadingDialog.show()

                        val logoutRequest = API.createPostRequest(
                                fragmentContext!!,
                                "auth/logout",
                                API.getJSONParams(fragmentContext!!)
                        )
                        // onCompleted runs on success and on failure alike, and neither the
                        // exception nor the response is examined, so the loading dialog is
                        // dismissed and the local session is cleared even when the logout request
                        // fails.
                        logoutRequest!!.setCallback(object : FutureCallback<Response<JsonObject>> {
                            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                                Utils.dismissDialog(loadingDialog)
                                Session.clear(fragmentContext!!)
                            }

                        })
                    }

                })
                // A null listener on the negative button just closes the dialog.
                dialogBuilder.setNegativeButton("Batal", null)
                val alertDialog = dialogBuilder.create()
                alertDialog.show()
            }
        })
        view.findViewById<RelativeLayout>(R.id.qrcodeLayout).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val qrcodeIntent = Intent(fragmentContext, QRcodeActivity::class.java)
                startActivity(qrcodeIntent)
            }
        })

        val manager = fragmentContext!!.packageManager
        val info = manager.getPackageInfo(fragmentContext!!.packageName, 0)
        // For example, versionName 1.2 and versionCode 5 produce "Version 1.2 (5)".
        versionTextView.text = "Version ${info.versionName} (${info.versionCode})"

        return view
    }

    /**
     * Reads only from preferences through Session, never from the network. It writes to the
     * lateinit views, so it must not run before onCreateView has assigned them.
     */
    fun setupUI() {
        userNameTextView.text = "Hi, ${Session.getFirstName(preferences)} !"
        stampsTextView.text = Session.getStamps(preferences)
        val balance = Session.getBalance(preferences)
        // The integer balance is converted to Double for the formatting helper.
        balanceTextView.text = Utils.addThousandSeparator(balance.toDouble())
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        fragmentContext = context
    }

    override fun onResume() {
        super.onResume()
        setupUI()
    }

    /**
     * Passes the page URL and a fixed title as extras; WebViewActivity loads the url extra.
     */
    fun openWebView(url: String) {
        val webViewIntent = Intent(fragmentContext, WebViewActivity::class.java)
        webViewIntent.putExtra("url", url)
        webViewIntent.putExtra("title", "AllaTro")
        startActivity(webViewIntent)
    }
}
