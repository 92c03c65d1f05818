/*
 * Shows a WebView from the fragment_webview layout, loading the URL from the text extra when
 * present, or HTML passed in. After view creation, setupWebView wires the view: an optional
 * ScrollView JavaScript bridge that scrolls the outer container, a no-cache mode for the sign-on
 * screen, and ScreenWebViewClient. That client upgrades http links, defers other navigation to
 * shouldOverrideUrl and hides the progress bar when a page finishes or fails. The progress bar
 * appears only after a delay, and the WebView is paused, resumed and destroyed along with the
 * fragment.
 */
package com.dorderio.core.fragment

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.configureWebView
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.textExtra
import com.dorderio.businesscards.R

abstract class WebScreenFragment : ScreenFragment() {

    companion object {
        private fun createHrefRegex() = Regex("href=\"#(.*?)\"")

        /**
         * Compiled once, on the first read of regex; the pattern captures the text after # in an
         * href attribute.
         */
        private val hrefRegex = lazy { createHrefRegex() }

        private val regex: Regex
            get() {
                return hrefRegex.value
            }

        /**
         * How long a requested progress bar waits before it actually appears.
         */
        const val DELAY_MILLIS = 500L

        /** The single sign-on screen, named here so this base class does not depend on it. */
        const val SSO_LOG_IN_CLASS = "com.dorderio.app.fragments.SsoLogInFragment"
    }

    /**
     * Assigned in onViewCreated2 and replaced by resetWebView; the lifecycle callbacks check
     * isInitialized before touching it.
     */
    lateinit var webView: WebView

    val scrollContainer: ViewGroup?
            by FragmentLazyView(this, R.id.sv, true)

    override val layoutRes: Int get() = R.layout.fragment_webview
    override val menuRes: Int get() = 0
    open val fixedHeight: Int get() = -1
    /**
     * Exact class-name match: only the sign-on screen counts, and setupWebView then turns off
     * caching for it.
     */
    open fun isTourFragment() = javaClass.name == SSO_LOG_IN_CLASS
    open fun shouldClipToBounds() = false

    open val url: String? get() = textExtra()
    open fun shouldSkipBack() = false

    /**
     * The base is the app files directory as a URI, so relative links and images in the HTML
     * resolve against local files.
     */
    fun loadHtml(html: String) {
        loadHtmlWithBase(filesDir.fileToUri().toString(), html)
    }

    /**
     * Null HTML is ignored; without a base URL the markup goes through loadData. Scrolling to the
     * top afterwards stops the previous page's scroll position from carrying over.
     */
    fun loadHtmlWithBase(baseUrl: String?, html: String?) {
                        if (html != null) {
                            if (baseUrl != null)
                                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
                            else
                                webView.loadData(html, "text/html", "utf-8")
                            webView.scrollTo(0, 0)
                        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Must run before setupWebView and loadUrl2, which both read the lateinit webView.
        webView = requireView().findViewById(R.id.wv)

        // Lets the window resize for the soft keyboard instead of leaving page content behind it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setupWebView()
        url?.let { loadUrl2(it) }
    }

    fun loadUrl2(url: String) {
        // An empty URL is ignored rather than loaded.
        if (!url.isEmpty())
            webView.loadUrl(url)
    }

    /**
     * True while a show request is waiting out DELAY_MILLIS; a hide clears it so the waiting show
     * is dropped.
     */
    private var delayingShow = false

    /**
     * Without a progress bar nothing happens at all. For example, a show at 0 ms posts a check for
     * 500 ms; if onPageFinished hides the bar at 200 ms, the flag is cleared and the posted check
     * does nothing. A second show while one is pending, or while the bar is already visible, is
     * ignored.
     */
    override fun setMainProgressVisibility(visibility: Int) {
        mainProgress?.let { progressBar ->
            if (visibility != View.VISIBLE) {
                delayingShow = false
                super.setMainProgressVisibility(visibility)
            } else if (!delayingShow && progressBar.visibility != visibility) {
                delayingShow = true
                progressBar.postDelayed({
                    if (delayingShow)
                        super.setMainProgressVisibility(visibility)
                }, DELAY_MILLIS)
            }
        }
    }

    open fun onPageLoaded(url: String) {
        // Override me!
    }

    /**
     * Swaps in a fresh WebView at the same child index and with the same layout params, running
     * setupWebView on it before it is added so the client and bridge are in place.
     */
    fun resetWebView() {
        lifecycleScope.launchCoroutine {
            setMainProgressVisibility(View.VISIBLE)

            val params = webView.layoutParams
            val parent = (webView.parent as ViewGroup)
            val index = parent.indexOfChild(webView)
            parent.removeViewAt(index)
            webView.destroy()
            webView = createWebView(activity ?: return@launchCoroutine)
            setupWebView()
            parent.addView(webView, index, params)
        }
    }

    open fun setupWebView() {
        val view = webView

        // The bridge is exposed to page scripts as the JavaScript object ScrollView, and only when
        // the layout has a scroll container.
        if (scrollContainer != null)
            view.addJavascriptInterface(ScrollViewInterface(), "ScrollView")

        view.configureWebView(-1)
        view.webViewClient = ScreenWebViewClient()

        if (isTourFragment())
            view.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Shown here and hidden by the client when the page finishes or an error arrives.
        setMainProgressVisibility(View.VISIBLE)
    }

    fun showErrorPage() {
        // Minimal inline page with the failure message centred in the theme's primary text colour,
        // loaded without a base URL.
        loadHtmlWithBase(null, "<br/><br/><br/><br/><p><center><font color='${activity.textColorPrimary.colorToHexOpaque()
                            }'>${getStringRes(R.string.terrible_failure)
                            }</font></center></p>")
    }

    override fun onBackPressed(): Boolean {
        // Steps back through the page history first unless shouldSkipBack holds; true tells the
        // caller the press was handled.
        return if (webView.canGoBack() && !shouldSkipBack()) {
            webView.goBack()
            true
        } else
            super.onBackPressed()
    }

    override fun onDestroyView() {
        // webView is set only in onViewCreated2, so this guard covers a view that was never
        // created.
        if (this::webView.isInitialized)
            webView.destroy()

        super.onDestroyView()
    }

    override fun onPause() {
        if (this::webView.isInitialized)
            webView.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (this::webView.isInitialized)
            webView.onResume()
    }

    private inner class ScrollViewInterface {
        @JavascriptInterface
        @Keep
        @Suppress("unused")
        fun scrollTo(dp: Int) {
            // Called from page script with an offset in dp; the first child of the scroll
            // container holds the WebView and anything placed above it.
            val container = scrollContainer?.getChildAt(0) as? ViewGroup ?: return

            // Views placed above the WebView in the scrolling container push its content down
            val heroHeight = (0 until container.childCount).map { container.getChildAt(it) }
                    .takeWhile { it != webView }
                    .sumOf { it.height }

            // For example, views 120 px and 80 px tall above the WebView, and a dp of 10 that
            // dpToPixelsInt turns into 20, scroll to 200 + 20 = 220 px.
            scrollContainer?.scrollTo(0, heroHeight + dp.dpToPixelsInt)
        }
    }

    inner class ScreenWebViewClient : WebViewClient() {

        private fun redirectToHttps(url: String): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && url.startsWith("http://", true)) {
                val newUrl = url.replace("http://", "https://", true)

                if (!shouldOverrideUrl(newUrl))
                    loadUrl2(url.replace("http://", "https://", true))

                true
            } else
                false
        }

        /**
         * Set after the first finished page and never cleared, so later errors leave the current
         * content in place.
         */
        var pageFinished = false

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            setMainProgressVisibility(View.GONE)
            onPageLoaded(url)
            pageFinished = true
        }

        /**
         * This callback covers any failed request, subresources included; if no page has finished
         * yet, the content is replaced by the error page.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            setMainProgressVisibility(View.GONE)

            if (!pageFinished)
                showErrorPage()
        }

        /**
         * A null URL lets the WebView load normally. The https upgrade is checked before the
         * subclass's shouldOverrideUrl, and true cancels the WebView's own load.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return if (request.url == null)
                false
            else if (redirectToHttps(request.url.toString()))
                true
            else if (shouldOverrideUrl(request.url.toString()))
                true
            else
                false
        }
    }

    /**
     * Returns `true` to stop the URL from being loaded in this view (handled externally) or `false` to allow loading.
     */
    abstract fun shouldOverrideUrl(url: String): Boolean
}
