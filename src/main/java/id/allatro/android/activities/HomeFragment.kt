/*
 * Shows the user's greeting, balance, stamp count and a QR code, and asks the server for fresh
 * profile details. Android calls onAttach first, which stores the context that onCreateView and
 * onResume rely on. onCreateView binds the views, creates Preferences and sends a GET to
 * "profiles/details". On success, that response goes to Session.saveUserData. onResume reads name,
 * balance, stamps and stampsID from preferences and renders them. It also rebuilds the QR bitmap
 * from a JSON object carrying the stamp id, a timestamp and a signed fragment.
 */
package id.allatro.android.activities

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject

import id.allatro.android.R
import id.allatro.android.core.API
import id.allatro.android.core.Crypto
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import id.allatro.android.core.Utils

import java.util.Date

import net.glxn.qrgen.android.QRCode

import org.json.JSONObject

class HomeFragment : Fragment() {

    lateinit var nameTextView: TextView
    lateinit var balanceTextView: TextView
    lateinit var stampsTextView: TextView
    lateinit var qrCodeImage: ImageView
    /**
     * Assigned in onAttach, which runs before onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragmentContext: Context
    var preferences: Preferences? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_home, container, false)

        nameTextView = view.findViewById(R.id.name) as TextView
        balanceTextView = view.findViewById(R.id.balance) as TextView
        stampsTextView = view.findViewById(R.id.stamps) as TextView
        qrCodeImage = view.findViewById(R.id.qrcode_image) as ImageView

        preferences = Preferences(fragmentContext)

        val future = API.createGetRequest(
                fragmentContext,
                "profiles/details",
                API.getJSONParams(fragmentContext)
        )

        // The error argument e is not used here; the response is passed to API.handleIonResponse,
        // and only onSuccess is overridden.
        future!!.setCallback { e, response ->
            API.handleIonResponse(fragmentContext, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Session.saveUserData(fragmentContext, response, true)
                }
            })
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Only the first space-separated word of the name is shown, so "Budi Santoso" becomes
        // "Hai, Budi!".
        nameTextView.text = "Hai, ${preferences!!.getString("name").split(" ")[0]}!"
        balanceTextView.text = "Rp. ${Utils.addThousandSeparator(preferences!!.getLong("balance"))}"
        stampsTextView.text = preferences!!.getInt("stamps").toString()

        val idPayload = preferences!!.getInt("stampsID")
        // The timestamp is in milliseconds and is concatenated directly before the id with no
        // separator, so ts 1000 and id 42 give "100042" as the input to Crypto.payload.
        val ts = Date().time

        // QR payload: stamp id, timestamp and the first 8 chars of the signed payload
        val msg = Crypto.payload("$ts$idPayload").substring(0, 8)

        val json = JSONObject()
        json.put("id", idPayload)
        json.put("ts", ts)
        json.put("msg", msg)

        // Rebuilt on every resume, so the timestamp inside the code is refreshed each time the
        // fragment comes back into view.
        val bitmap = QRCode
                .from(json.toString())
                .bitmap()
        qrCodeImage.setImageBitmap(bitmap)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throws if Android passes a null context.
        fragmentContext = context!!
    }
}
