/*
 * Keeps one editor WebView for the whole app in a singleton and hands it to the current
 * EditorBridge. prepare launches prepareSuspending on the context's scope, which runs on the main
 * dispatcher and returns early when a preload is already running or the view is already attached.
 * Otherwise it reuses a detached instance, reloads one attached to the same context, or creates
 * and configures a new one, then attaches the result to the listener. The weakly held listener,
 * the webView field and the preparing flag are shared with the JavaScript bridge and error client,
 * which forward page messages or unload the view. unloadProject and reload clear cookies and
 * destroy the view through recycle.
 */
package com.dorderio.app.utilities.editor

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.releaseWebViewResources
import com.dorderio.app.utilities.setEditorProjectCookies
import com.dorderio.app.utilities.shouldSkipPreload
import com.dorderio.app.utilities.test.editor
import com.dorderio.businesscards.R
import com.dorderio.core.base.findActivity
import com.dorderio.core.util.contextScope
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.getMainDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.verbose

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the single shared WebView instance used for the editor.
 */
@SuppressLint("StaticFieldLeak")
object EditorWebViewer {
    val lock = Any()

    /**
     * The current shared instance; null before a successful prepare and after recycle of that same
     * view.
     */
    var webView: WebView? = null
        private set
    /**
     * True while prepareSuspending is running, so a second non-editor call returns early; an
     * EditorBridge context ignores it.
     */
    private var preparing = false
    private var editorListenerRef: WeakReference<EditorBridge>? = null

    var editorListener: EditorBridge?
        get() = editorListenerRef?.get()
        set(value) {
            // Held weakly so the singleton does not keep the editor alive; the getter yields null
            // once the referent is collected.
            editorListenerRef = if (value != null) WeakReference(value) else null
        }

    /** Sets the editor cookies for the given project. */
    fun loadProject(
        context: Context,
        projectId: String?,
        project: Project? = null,
        page: Int = 1,
        previewUrl: String? = null,
        previewSize: Size? = null
    ) {
        info("EditorWebViewer loadProject id: $projectId, page $page, from $context")
        // Only sets cookies; the WebView itself is not touched here.
        setEditorProjectCookies(projectId, project, page, previewUrl, previewSize)
    }

    fun buildEditorUrl(): String =
        "${AppConfig.baseSiteUrl}${AppConfig.editorPath}?clean=true"

    /** Prepare the WebView so that it is ready to load a project. */
    fun prepare(context: Context) {
        context.contextScope().launch {
            prepareSuspending(context)
        }
    }

    // WebViews may only be built and called on the main thread.
    suspend fun prepareSuspending(context: Context) = withContext(getMainDispatcher()) {
        // An editor context proceeds even while a preload is running.
        if (preparing && context !is EditorBridge) {
            info("EditorWebViewer already preparing, skipping prepare from $context")
            return@withContext
        }

        // Null when there is no view or it has no parent view.
        val webViewActivity = (webView?.parent as? View)?.context?.findActivity()

        // An editor that already hosts the view just reattaches it; a preload skips whenever the
        // view is attached anywhere, so it never takes the view from a live screen.
        if (context is EditorBridge && webViewActivity == context || context !is EditorBridge && webViewActivity != null) {
            info("EditorWebViewer already attached to editor, skipping prepare from $context")
            (context as? EditorBridge)?.attachWebView(webView)
            return@withContext
        }

        preparing = true

        if (context is EditorBridge)
            // Only editor contexts become the listener; any other caller is a preload that
            // shouldSkipPreload can veto.
            editorListener = context
        else if (shouldSkipPreload()) {
            // Reset before returning, otherwise later non-editor calls would keep being skipped.
            preparing = false

            info("EditorWebViewer skipping prepare due to " + (if (Dorderio.pushData == null) "config missing" else "editor flag fluer_preloading not enabled"))

            return@withContext
        }

        info("EditorWebViewer prepare from $context")

        // Reuse the preloaded instance instead of creating a new one
        var reusing = false

        // A parentless instance, such as one from an earlier preload, is reused after clearing its
        // project cookies.
        webView?.let { wv ->
            if (wv.parent == null) {
                info("EditorWebViewer reusing preloaded instance for $context")
                setEditorProjectCookies(null)
                reusing = true
            }
        }

        if (!reusing) {
            webView?.let { wv ->
                val webViewActivity = (wv.parent as? View)?.context?.findActivity()
                // Same host: reload the editor URL in place. reusing is set even if loading
                // throws, so this call then creates no new view and leaves webView null.
                if (webViewActivity == context) {
                    try {
                        wv.loadUrl(buildEditorUrl())
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e

                        logThrowable(6, e)
                        webView = null
                    }

                    reusing = true
                }
            }

            if (reusing)
                Unit
            else try {
                setEditorProjectCookies(null)

                // Built on the given context rather than the application context.
                val wv = createWebView(context, useAppContext = false)
                wv.id = R.id.editorWebView
                editor.webView.set(wv)

                setUpWebView(wv)

                wv.loadUrl(buildEditorUrl())

                // Assigned only after setup and loadUrl return, so a failure leaves the field
                // unchanged.
                webView = wv
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                logThrowable(6, e)
            }
        }

        // Timers are process-wide and destroyWebView pauses them, so they are resumed here.
        webView?.resumeTimers()

        // For a preload with no listener this does nothing; the listener may also receive null
        // when creation failed.
        editorListener?.attachWebView(webView)
        preparing = false
    }

    /**
     * Tears down the given WebView and prepares a new one from the application context.
     */
    fun reload(context: Context, wView: WebView? = webView) {
        info("EditorWebViewer reload")
        if (context is EditorBridge)
            // Dropped so the prepare below, which runs as a preload from the application context,
            // attaches to no editor.
            editorListener = null

        unloadProject(wView)
        prepare(context.applicationContext)
    }

    fun recycle(wView: WebView? = webView) {
        info("EditorWebViewer recycle")
        wView?.destroyWebView()

        // Clears the field only when the destroyed view is the current one, so recycling a stale
        // view keeps the current instance.
        if (webView == wView)
            webView = null
    }

    /**
     * Blanks, frees, pauses and destroys in that order; errors are logged and swallowed, while
     * cancellation is rethrown.
     */
    fun WebView.destroyWebView() {
        try {
            removeAllViews()

            releaseWebViewResources()

            loadUrl("about:blank")
            freeMemory()
            pauseTimers()
            destroy()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(it: WebView) = it.apply {
        settings.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            @Suppress("DEPRECATION")
            useWideViewPort = true
            builtInZoomControls = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webChromeClient = EditorChromeClient()
        webViewClient = UnloadOnErrorClient()
        // Page script reaches JavascriptBridge as the global Android object.
        addJavascriptInterface(JavascriptBridge(), "Android")
    }

    fun unloadProject(wView: WebView? = webView) {
        info("EditorWebViewer unloadProject")

        // Cookies are cleared only when unloading the current view, not a stale one.
        if (webView == wView)
            setEditorProjectCookies(null)

        recycle(wView)
    }

    /** Exposed to the editor page's JavaScript as "Android". */
    class JavascriptBridge {
        @JavascriptInterface
        @Throws(Exception::class)
        fun downloadFile(name: String, dataUrl: String) {
            // Dropped when no listener is alive.
            editorListener?.saveDataUrl(name, dataUrl)
        }

        /** Receives editor messages as JSON strings. */
        @JavascriptInterface
        @Throws(Exception::class)
        fun trigger(jsonString: String) {
            // Without a listener the message is only logged verbosely.
            editorListener?.receiveJson(jsonString) ?: verbose("joTrigger: $jsonString")
        }
    }

    /** Unloads the editor WebView on any main-frame load error or SSL error. */
    class UnloadOnErrorClient : EditorWebViewClient() {
        /**
         * Older callback, used before the request-based overload; it unloads on any error.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            unloadProject(view)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            unloadProject(view)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // A null request counts as main frame; subresource errors are ignored.
            if (request?.isForMainFrame != false)
                unloadProject(view)
        }
    }
}
