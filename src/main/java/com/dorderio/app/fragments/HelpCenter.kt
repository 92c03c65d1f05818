/*
 * Shows the help center in a WebView with JavaScript turned on and cookies set before the
 * superclass view setup runs. After each page loads, a script hides the first element with class
 * "kb-header". shouldOverrideUrl returns false for every URL.
 */
package com.dorderio.app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.utilities.setCookies
import com.dorderio.core.fragment.WebScreenFragment

@Suppress("CanBeVal", "PrivatePropertyName")
class HelpCenter : WebScreenFragment() {
    override val screen = Screen.HELP_CENTER

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        activity?.let { setCookies(it) }

        super.onViewCreated2(savedInstanceState)
    }

    override fun onPageLoaded(url: String) {
        // The script needs the javaScriptEnabled setting from setupWebView. Because it sets
        // visibility to hidden, the header keeps its space in the layout, and the script would
        // throw on a page with no such element.
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('kb-header')[0].style.visibility='hidden'; })()")
    }

    override fun shouldOverrideUrl(url: String): Boolean {
        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun setupWebView() {
        super.setupWebView()

        webView.settings.javaScriptEnabled = true
    }

}
