/*
 * Runs an OAuth2 sign-in or sign-out in the base fragment's WebView for the network named by the
 * fragment's string extra. shouldOverrideUrl catches the redirect URL, checks its state parameter
 * against network.stateToken and keeps the code. onPageLoaded then sets authorized, posts
 * cmdOAuth2Authorized on the bus and goes back. Pages that open new windows get a second WebView
 * added to the fragment's view, which the next main page load removes. In the log-out flow the
 * log-out page loads first, then the argument is cleared and the authorize URL is loaded.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.App
import com.dorderio.businesscards.R
import com.dorderio.core.base.getPreferencesOrDefault
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.remove2
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.appUrlSegment
import com.dorderio.core.util.configureWebView
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.error
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.info
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.showToastFromFragment
import com.dorderio.core.util.stringIdExtra
import com.dorderio.core.util.warn

class OAuth2 : WebScreenFragment() {
    override val screen: Screen = Screen.OAUTH2

    /**
     * Because onPageLoaded resets the log-out argument, reading url again after that gives the
     * authorize URL.
     */
    override val url get() = if (arguments?.getBoolean("argLogOutFlow") == true && !network.logOutUrl.isEmpty())
        network.logOutUrl
    else 
        network.getAuthorizeUrl(redirectUrl)

    /**
     * Returns true only after onPageLoaded has accepted a code.
     */
    override fun shouldSkipBack(): Boolean = authorized

    private object Args {

        const val logOut = "argLogOutFlow"
    }

    /**
     * Set in onCreate. Reading it earlier throws, since it is lateinit.
     */
    lateinit var network: App

    /**
     * shouldOverrideUrl fills this from the redirect's code parameter. onPageLoaded treats the
     * redirect as a success only while it is non-null.
     */
    var authCode: String? = null
    /**
     * Set when the authorize page is reloaded after log-out. The next page load that is not a
     * redirect or a log-out page resets it and clears history.
     */
    var logOutPending = false

    var authorized = false
    
    private var popupWebView: WebView? = null

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        
        // Without this, onCreateWindow below is not called for pages that open new windows.
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val msg = consoleMessage.message()
                val line = consoleMessage.lineNumber()
                val sid = consoleMessage.sourceId()
                warn("WebView Console: $msg -- $line : $sid")
                return true
            }

            override fun onCloseWindow(window: WebView) {
                (view as? ViewGroup)?.removeView(window)
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                lifecycleScope.launchInScope {
                    popupWebView = createWebView(view.context)
                    popupWebView!!.configureWebView()
                    (this@OAuth2.view as? ViewGroup)?.addView(popupWebView)

                    // resultMsg is sent only after the transport holds the new WebView.
                    val newWebViewTransport = resultMsg.obj as WebView.WebViewTransport
                    newWebViewTransport.setWebView(popupWebView)
                    resultMsg.sendToTarget()
                    
                    // This client loads every navigation inside the popup itself.
                    popupWebView?.webViewClient = OverrideUrlWebViewClient()
                }
                return true
            }
        }
    }

    override fun onPageLoaded(url: String) {
        popupWebView?.let {
            (view as? ViewGroup)?.removeView(it)
            popupWebView = null
        }
        
        // Both conditions are needed: a redirect whose state did not match leaves authCode as it
        // was.
        if (url.startsWith(redirectUrl) && authCode != null) {
            authorized = true
            BusEvent("cmdOAuth2Authorized", authCode, indexExtra(), obj = network).postDelayed(100L)
            goBack2()
        } else if (url == network.logOutUrl || url.contains("logout") || url.removeSuffix("/").count { it == '/' } == 2 /* The URL is simply https://domain/ */) {
            if (arguments?.getBoolean(Args.logOut) == true) {
                webView.stopLoading()
                logOutPending = true
                // Cleared before the reload so that this.url gives the authorize URL and later
                // log-out-like pages do not repeat this branch.
                arguments?.putBoolean(Args.logOut, false)

                if (this.network == App.INSTAGRAM)
                    getPreferencesOrDefault().remove2("prefsKeyInstagramSignedIn")

                loadUrl2(this.url)
            }
        } else if (logOutPending) {
            logOutPending = false
            webView.clearHistory()
        }
    }

    override fun onResume() {
        super.onResume()

        // Leaves again if the screen comes back to the foreground after authorization.
        if (authorized)
            goBack2()
    }

    override fun shouldOverrideUrl(url: String): Boolean {
        if (url.startsWith(redirectUrl)) {
            info("Authorize: Redirect to $redirectUrl")
            val uri = url.parseUri()

            val receivedState = uri.getQueryParameter("state")
            val sentState = network.stateToken

            // A missing state also fails whenever stateToken is non-null. Returning here leaves
            // authCode as it was.
            if (receivedState != sentState) {
                error(Exception("Authorize: State token was tampered with ($receivedState != $sentState)"))
                showToastFromFragment(getStringRes(R.string.terrible_failure) + "\n" + getStringRes(R.string.please_try_again_soon))
                return true
            }

            authCode = uri.getQueryParameter("code")

            // Both an error and a refusal leave without setting authorized.
            if (authCode == null) {
                val error = uri.getQueryParameter("error")

                if (error != null)
                    warn("Authorize: Error during authorization - $error")
                else
                    info("Authorize: User declined authorization")

                goBack2()

                return true
            }

            info("Authorize: Authorization code received")

            // The Instagram redirect page is not loaded
            if (network == App.INSTAGRAM) return true
        }

        // Redirects that carry a code on networks other than App.INSTAGRAM also return false, so
        // onPageLoaded later sees them.
        return false
    }

    val redirectUrl
        get() = when (network) {
            App.INSTAGRAM -> "${AppConfig.baseUrl}load/api/auth/instagram"
            else -> "${AppConfig.baseUrl}schedulepost/${network.appUrlSegment}"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the extra is missing, and valueOf throws if it is not an App constant name.
        network = App.valueOf(stringIdExtra()!!)
    }
}
