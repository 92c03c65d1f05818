/*
 * Routes link taps inside a WebView screen: billing links go to store subscription management, a
 * downgrade flow or a billing URL fetched from the server, and contact links open support with
 * context about the page. Other site links stay in the WebView, sometimes reloaded with the in-app
 * flag, and foreign links open externally. Returning false from shouldOverrideUrl lets the WebView
 * load the URL itself; true means the fragment has handled or dropped it.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.network.fetchBillingManagementUrl
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.altSiteEnabled
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.hasPaidPlan
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.app.utilities.manageSubscriptions
import com.dorderio.app.utilities.setCookies
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.subscriptionSkus
import com.dorderio.app.utilities.subscriptions
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.openUri
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.stripHttpScheme
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.toEnumName
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class SimpleWeb : WebScreenFragment() {

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Cookies are set before the base class runs its view setup.
        activity?.let { setCookies(it) }

        super.onViewCreated2(savedInstanceState)
    }

    override val screen = Screen.WEB

    override fun shouldOverrideUrl(url: String): Boolean {
        if (url.endsWith("/plans-billing") || url == "https://play.google.com/store/account/subscriptions") {
            // Store subscriptions go to subscription management when the user is neither a company
            // member nor a business account, or when any SKU is a business one.
            if (subscriptions().isNotEmpty() && (!(isCompanyMember() || isBusinessAccount()) || subscriptionSkus().any { it.contains(".business.") }))
                activity?.manageSubscriptions()
            else if (hasPaidPlan() && !isBusinessAccount())
                activity?.let { RedirectTarget.DOWNGRADE.open(it) }
            else
            lifecycleScope.launch {
                showProgress(R.string.loading)

                @Suppress("NAME_SHADOWING") val result = Dorderio.repository.fetchBillingManagementUrl()

                // A false return from dismissProgressDialog ends the coroutine without opening
                // anything or showing an error.
                if (!dismissProgressDialog())
                    return@launch

                if (result != null)
                    activity?.openUri(result, excludePackages = *App.packageNames())
                else
                    showError()
            }
        } else if (url.endsWith("/downgrade")) {
            // Without a paid non-business plan, the link is still consumed, so nothing happens.
            if (hasPaidPlan() && !isBusinessAccount())
                activity?.let { RedirectTarget.DOWNGRADE.open(it) }
        } else if (url.startsWith(AppConfig.baseUrl.plus("contact")) || altSiteEnabled && url.startsWith(SupportContact.siteUrl().plus("contact")) || url == "mailto:${R.string.support_at_app_com.getStringRes()}") {

            // The type query parameter is mapped to a Support value. An unknown or malformed value
            // is logged and becomes null, which falls back to LIVE_BUG. Cancellation is rethrown
            // so coroutine cancellation is not swallowed.
            val type = try {
                url.parseUri().getQueryParameter("type")?.let { Support.valueOf(it.toEnumName()) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            }

            activity?.run {
                // The support payload records the page this fragment was opened with and the link
                // that was clicked.
                contactSupport(type ?: Support.LIVE_BUG) { joData ->
                    joData.put("reason", "redirect_from_static_page")
                        .put("original_url", this@SimpleWeb.textExtra())
                        .put("clicked_url", url)
                }
            }
        } else if (url.substringBefore("?app=1") != AppConfig.baseUrl && (!altSiteEnabled || url.substringBefore("?app=1") != SupportContact.siteUrl())) {
            // Links to the support site's base before legal/ or to the fixed site root skip this
            // block and are consumed at the final return true.
            if (url.substringBefore("?app=1").stripHttpScheme() != SupportContact.siteUrl().stripHttpScheme().substringBefore("legal/") && url.substringBefore("?app=1") != "https://site.example/") {
                // Keep the in-app flag when the current page was opened with it
                if (!url.endsWith("?app=1")) {
                    // For example, on a page opened as baseUrl plus "faq?app=1", a tap on baseUrl
                    // plus "pricing" loads baseUrl plus "pricing?app=1" instead.
                    if ((url.startsWith(AppConfig.baseUrl) || altSiteEnabled && url.startsWith(SupportContact.siteUrl())) && textExtra()?.endsWith("?app=1") == true) {
                        loadUrl2(url.plus("?app=1"))
                        return true
                    }
                }

                if (!url.startsWith(R.string.app_scheme_any_app.getStringRes()) && !url.startsWith("intent://") && !url.contains("play.google.com")) {
                    return if (url.startsWith(AppConfig.baseUrl) || (altSiteEnabled && url.startsWith(SupportContact.siteUrl())))
                        false
                    else {
                        activity?.openUri(url)
                        true
                    }
                }
            }

            return true
        } else
            return true

        return true
    }

}
