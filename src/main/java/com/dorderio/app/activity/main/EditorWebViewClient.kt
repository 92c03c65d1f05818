/*
 * Serves and watches the editor WebView's traffic for a DesignEditorActivity, choosing its
 * behaviour by whether the activity reports the editor as loaded. Before load, each request is
 * reported to the activity, and GET requests to brand-kit asset endpoints are answered from local
 * asset caches; other GETs go to the activity's cachedResponse. After load, save requests for the
 * current page or design start a delayed project refresh. A POST to the background-remover URL
 * opens the pending page instead. The activity's pageUpdatesToSkip counter, guarded by locking on
 * the activity, and its refreshOnResume flag are shared with the activity.
 */
package com.dorderio.app.activity.main

import android.annotation.TargetApi
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.cachedAssets
import com.dorderio.app.fragments.library.isCacheable
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.editor.EditorWebViewClient as BaseEditorWebViewClient
import com.dorderio.app.utilities.hasCompany
import com.dorderio.app.utilities.userId
import com.dorderio.businesscards.R
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.runOnMainThread
import com.dorderio.core.util.info
import com.dorderio.core.util.optStringOrNull
import org.json.JSONArray
import java.io.ByteArrayInputStream

class EditorWebViewClient(
    private val editorActivity: DesignEditorActivity,
    private val initialUrl: String
) : BaseEditorWebViewClient() {
    
    /**
     * Built once per client and limited to the cacheable asset types, so the loop below checks
     * only endpoints that can have cached data.
     */
    private val brandKitAssetTypes = BrandKitAssetType.values().filter { it.isCacheable() }
    
    companion object {
        val backgroundRemoverRegex
            get() = "https?://(www\\.)?${
                Dorderio.pushData?.optJSONObject("background_remover")?.optStringOrNull("inbuilt_background_remover_url") ?:
                "clippingmagic\\.com/api/v1/edit/"
            }.+".toRegex()


        /**
         * The progress indicator is hidden in the refresh callback only when the caller showed it,
         * so a refresh that showed nothing hides nothing.
         */
        fun scheduleRefresh(activity: DesignEditorActivity, showedProgress: Boolean) {
            activity.refreshProject(showedProgress) {
                if (showedProgress)
                    activity.hideProgress()
            }
        }

        fun openPendingPage(activity: DesignEditorActivity) {
            // The next pending page is peeked, not removed, so the queue still holds it after this
            // call.
            activity.pendingPage = activity.pendingPages.peek()

            activity.setEditorBusy(true)
            activity.setBackgroundRemoverShown(true)
            activity.updateToolbar(false)
            activity.refreshOptionsMenu()
        }
    }

    /**
     * The lazy delegate caches the first pattern built, so later push-data changes do not affect
     * this client.
     */
    private val regex by lazy { backgroundRemoverRegex }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        scheduleTask("cmdWebViewLoaded")
    }

    /**
     * The older error callback passes its code and description straight to the activity.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) =
        editorActivity.onEditorLoadError(failingUrl, description, errorCode)

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Certificate errors are only bypassed outside production; in production the request is
        // cancelled.
        if (!AppConfig.prod) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()

        if (editorActivity.isEditorLoaded) {
            // Because && binds tighter than ||, this is two alternatives: a PUT or PATCH to the
            // current page's URL, or a PATCH to the design URL. The page index is
            // currentPageNumber - 1 because page numbers start at 1. The design URL uses companyId
            // when hasCompany is true, otherwise userId.
            if (
                (request?.method == "PUT" || request?.method == "PATCH") &&
                editorActivity.projectId != null &&
                url == "${AppConfig.businessApiUrl}" +
                        "business/projects/${editorActivity.projectId!!}/pages/${editorActivity.project?.pages?.getOrNull(editorActivity.currentPageNumber - 1)?.pageId}"
                        ||
                request?.method == "PATCH" &&
                editorActivity.projectId != null &&
                url == "${AppConfig.businessApiUrl}" +
                        "brand/companies/${(if (hasCompany()) companyId() else userId())}/designs/${editorActivity.projectId!!}"
            ) {
                synchronized(editorActivity) {
                    // Each pending skip consumes one save without triggering a refresh. With
                    // pageUpdatesToSkip at 2, the first two saves pass through and the third
                    // refreshes.
                    if (editorActivity.pageUpdatesToSkip > 0) {
                        editorActivity.pageUpdatesToSkip--

                        return super.shouldInterceptRequest(view, request)
                    }
                }

                // Progress is shown only when the animations pull-out is open, and the same flag
                // later decides whether scheduleRefresh hides it.
                val shouldResetProgress =
                    editorActivity.pullOut.isOpen && editorActivity.pullOutFragment?.screen == Screen.PULL_OUT_ANIMATIONS

                info("Page properties set from editor, updating project in 5 seconds to get latest animation data")
                if (shouldResetProgress)
                    editorActivity.showProgress(R.string.loading)

                // A paused activity defers the refresh to resume, and a closing one gets no
                // refresh at all.
                if (editorActivity.paused && !editorActivity.closing)
                    editorActivity.refreshOnResume = true
                else if (!editorActivity.closing)
                    runDelayed(5000L) { scheduleRefresh(editorActivity, shouldResetProgress) }
            } else if (request?.method == "POST" && url?.contains(regex) == true) {
                // shouldInterceptRequest is not called on the main thread, so the UI changes in
                // openPendingPage are posted to it.
                runOnMainThread { openPendingPage(editorActivity) }
            }

            return super.shouldInterceptRequest(view, request)
        } else {
            // Every request made before load is reported, whether or not it is answered here.
            editorActivity.onEditorRequest(url)

            if (request?.method == "GET" && url != null) {
                // The first asset type whose endpoint the URL starts with decides which cache is used
                var cachedAssets: List<LibraryAsset>? = null
                // any stops at the first asset type that matches. For each type, the user endpoint
                // is checked before the enterprise one.
                val matched = brandKitAssetTypes.any { assetType ->
                    when {
                        url.startsWith(assetType.endpoint(false)) -> {
                            cachedAssets = BrandKitContext.USER_ASSETS.cachedAssets(assetType)
                            true
                        }
                        url.startsWith(assetType.endpoint(enterprise = true)) -> {
                            cachedAssets = BrandKitContext.COMPANY_ASSETS.cachedAssets(assetType)
                            true
                        }
                        else -> false
                    }
                }

                val assets = cachedAssets
                // When a URL matches but that cache returns null, the request falls through to
                // cachedResponse.
                if (matched && assets != null) {
                    info("Grabbed from cache for editor: $url - ${assets.size} elements")
                    // An empty cache is answered with a 204 and an empty body rather than an empty
                    // JSON array.
                    return if (assets.isEmpty()) {
                        WebResourceResponse(
                            "application/json", "utf-8", 204, "No Content",
                            editorActivity.jsonResponseHeaders(), ByteArrayInputStream("".toByteArray())
                        )
                    } else {
                        val headers = editorActivity.jsonResponseHeaders()
                        val json = JSONArray()
                        // Each asset's JSON gets its assetId as "id", and "licence" is added only
                        // when the asset has one.
                        assets.forEach { asset ->
                            val assetJson = asset.toJson().put("id", asset.assetId)
                            asset.licence?.let { assetJson.put("licence", it) }
                            json.put(assetJson)
                        }
                        WebResourceResponse(
                            "application/json", "utf-8", 200, "OK",
                            headers, ByteArrayInputStream(json.toString().toByteArray())
                        )
                    }
                }

                return editorActivity.cachedResponse(url)
            }
        }

        // Reached before load for non-GET requests or a null URL, leaving the request to the base
        // client.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * The activity decides whether to override navigation, given the requested URL and the URL the
     * editor was opened with.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        editorActivity.handleUrlLoading(request?.url?.toString(), initialUrl)

    /**
     * Request-based error callback; a missing error object is reported with code -1.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(web: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
        editorActivity.onEditorLoadError(request?.url?.toString(), error?.description, error?.errorCode ?: -1)
}
