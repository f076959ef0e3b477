/*
 * Loads the URL passed in the url extra into a WebView with JavaScript and DOM storage enabled.
 * The plain WebViewClient keeps link navigation inside this view instead of handing it to another
 * app.
 */
package id.allatro.android.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import id.allatro.android.R

open class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val webView = findViewById(R.id.web_view) as WebView
        webView.settings.loadsImagesAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        webView.webViewClient = WebViewClient()
        val uri = intent.getStringExtra("url")
        webView.loadUrl(uri)
    }
}
