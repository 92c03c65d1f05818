/*
 * Sets up the WebView in the fragment_webview layout with JavaScript, DOM storage and database
 * enabled. Its WebViewClient uses the redirected and finished flags to tell a real page finish
 * from one cut short by a redirect. The progress indicator is hidden only on a real finish.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.verbose

class PayPalActivity : ToolbarActivity() {

    override val layoutResId = R.layout.fragment_webview
    /**
     * Set in onCreate from the required "argReason" extra.
     */
    lateinit var reason: String

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            domStorageEnabled = true
            databaseEnabled = true
        }
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            var redirected = false
            var finished = true

            override fun onPageFinished(view: WebView, url: String) {
                // For a plain load, onPageStarted sets finished to false, and this line sets it
                // back to true so the progress indicator is hidden.
                if (!redirected && !finished) finished = true

                if (finished && !redirected) {
                    setProgressVisibility(View.GONE)
                    verbose("finished loading url: $url")
                } else {
                    // After a redirect, this finish keeps the progress indicator shown and resets
                    // the flag for the next page.
                    redirected = false
                }
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                setProgressVisibility(View.VISIBLE)
                finished = false
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A URL change that happens before the current page finishes is treated as a
                // redirect.
                if (!finished) redirected = true
                finished = false
                view.loadUrl(url)
                return false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws a NullPointerException if the "argReason" extra is missing.
        reason = intent.getStringExtra("argReason")!!

        setupWebView(findViewById(R.id.wv))
    }

}
