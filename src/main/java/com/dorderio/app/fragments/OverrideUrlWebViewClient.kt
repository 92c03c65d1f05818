/*
 * Keeps every navigation in the WebView it is attached to: it loads the URL there and reports it
 * handled.
 */
package com.dorderio.app.fragments

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class OverrideUrlWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(request.url.toString())
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        // A null URL is reported handled without loading anything.
        url ?: return true
        view.loadUrl(url)
        return true
    }
}
