/*
 * Shows a QR code holding the stored mobile number, the current time and a short hash, on a screen
 * closed by its close button. onCreate reads mobileNumber from Preferences and passes the time
 * string followed by the number to Crypto.payload. It keeps the first 8 characters, puts id, t and
 * h into JSON, and renders the JSON text with QRGen.
 */
package id.allatro.android.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import id.allatro.android.R
import id.allatro.android.core.Crypto
import id.allatro.android.core.Preferences

import java.util.Date

import net.glxn.qrgen.android.QRCode

import org.json.JSONObject

class QRcodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qrcode)
        val settings = Preferences(this)

        val mobileNumber = settings.getString("mobileNumber")
        // Epoch milliseconds, taken once in onCreate, so the code shown stays fixed until the
        // activity is created again.
        val timeStamp = Date().time
        val payload = Crypto.payload(timeStamp.toString() + mobileNumber)
        val json = JSONObject()
        json.put("id", mobileNumber)
        json.put("t", timeStamp.toString())
        // substring throws if payload has fewer than 8 characters.
        val hash = payload.substring(0, 8)
        json.put("h", hash)

        val qrcodeBmp: Bitmap = QRCode
            .from(json.toString())
            .bitmap()
        val qrcodeImageview = findViewById(R.id.qrcodeImage) as ImageView
        qrcodeImageview.setImageBitmap(qrcodeBmp)
    }


    fun closeButtonOnClick(view: View) {
        finish()
    }
}
