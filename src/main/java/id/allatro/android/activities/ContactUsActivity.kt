/*
 * Shows the contact page in the shared web view, setting the url extra before the base class's own
 * onCreate runs.
 */
package id.allatro.android.activities

import android.os.Bundle
import id.allatro.android.core.API

class ContactUsActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("url", API.BASE_URL + "/website/contact_us")
        super.onCreate(savedInstanceState)
    }
}
