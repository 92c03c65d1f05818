/*
 * Web screen for SSO login. It restores saved cookies for the start URL's host, saves that host's
 * cookies again as navigation proceeds, and checks each loaded page for a redirect address. On a
 * match it posts a cmdSsoLoggedIn bus event and goes back. loggedIn then makes back navigation
 * skip this screen and makes onResume leave at once.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.webkit.CookieManager
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.parseCookies
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.base.putString2
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.stripHttpScheme
import com.dorderio.core.util.textExtra
import java.net.URL
import java.util.concurrent.CancellationException

class SsoLogInFragment : WebScreenFragment() {

    override val screen = Screen.SSO_LOG_IN

    var loggedIn = false
        private set

    /**
     * Set from the start URL in onViewCreated2. It stays null when that URL cannot be parsed, and
     * shouldOverrideUrl then saves no cookies.
     */
    private var host: String? = null

    override fun shouldSkipBack(): Boolean = loggedIn

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        try {
            host = URL(textExtra()).host

            if (host != null) {
                // Restore the SSO cookies saved during a previous login
                val cookies = getDefault().getString("prefsKeySsoCookie")
                // Only pieces containing '=' are kept, so an empty preference gives no cookies,
                // and 'a=1; b=2' yields 'a=1' and ' b=2'.
                val cookieList = cookies.split(";").filter { "=" in it }

                if (host!!.isNotEmpty() && cookieList.isNotEmpty()) {
                    for (cookie in cookieList)
                        CookieManager.getInstance().setCookie(host, cookie)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(5, e)
        }
    }

    override fun onPageLoaded(url: String) {
        // The config URLs are compared with their scheme stripped, so only the tail of the loaded
        // URL has to match one of the five endings.
        val matchingRedirectUrl =
                url.endsWith((AppConfig.baseUrl + "redirect").stripHttpScheme()) ||
                        url.endsWith((AppConfig.webrandUrl + "id/redirect").stripHttpScheme()) ||
                        url.endsWith((AppConfig.baseUrl + "id/redirect").stripHttpScheme()) ||
                        url.endsWith((AppConfig.baseUrl + "create/templates").stripHttpScheme()) ||
                        url.endsWith((AppConfig.baseUrl + "create").stripHttpScheme())
        if (matchingRedirectUrl) {
            webView.stopLoading()

            // The user_token, user_hash and company_domain values parsed from the URL become the
            // event's main value, label and data.
            parseCookies(url).let {
                BusEvent(
                        "cmdSsoLoggedIn",
                        it["user_token"],
                        label = it["user_hash"],
                        data = it["company_domain"]
                ).postDelayed()
            }

            webView.clearHistory()
            loggedIn = true
            goBack2()
        }
    }

    override fun shouldOverrideUrl(url: String): Boolean {
        host?.let { host ->
            if (url.stripHttpScheme().startsWith(host)) {
                val cookie = CookieManager.getInstance().getCookie(url)

                if (cookie != null)
                    getDefault().putString2(
                        "prefsKeySsoCookie",
                        cookie
                    )
            }
        }

        // Always returns false; this method only records cookies.
        return false
    }

    override fun onResume() {
        super.onResume()
        if (loggedIn)
            goBack2()
    }
}
