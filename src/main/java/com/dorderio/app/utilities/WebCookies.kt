package com.dorderio.app.utilities

import android.content.Context
import android.webkit.CookieManager
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size

/**
 * The web pages the app opens (the design editor, the account pages) read the session from
 * cookies on the site: who is signed in, in which company and language, and which project the
 * editor is to open.
 */

val cookieManager: CookieManager get() = CookieManager.getInstance()

private fun setSiteCookie(name: String, value: String?) {
    // An empty value with a past expiry removes the cookie
    cookieManager.setCookie(
        AppConfig.webUrl,
        if (value.isNullOrEmpty()) "$name=; Max-Age=0; Path=/" else "$name=$value; Path=/"
    )
}

/**
 * Writes the session cookies from the stored sign-in, or clears them when no one is signed in.
 */
fun setCookies(context: Context) {
    setSiteCookie("user_id", userId.takeIf { isUserSignedIn })
    setSiteCookie("user_token", userToken.takeIf { isUserSignedIn })
    setSiteCookie("jwt", jwtToken.takeIf { isUserSignedIn })
    setSiteCookie("company_id", activeCompanyId.takeIf { it > 0 }?.toString())
    setSiteCookie("lang", locale.language)
    setSiteCookie("app", cookieAppName)
    cookieManager.flush()
}

/** After a company switch the site must see the new company. */
fun Context.refreshCookies() = setCookies(this)

/**
 * Points the editor at [projectId] (and its [page], with the preview the app already shows), or
 * clears the project cookies when [projectId] is null, so a reused editor opens empty.
 */
fun setEditorProjectCookies(
    projectId: String?,
    project: Project? = null,
    page: Int = 1,
    previewUrl: String? = null,
    previewSize: Size? = null
) {
    setSiteCookie("project_id", projectId)
    setSiteCookie("project_page", projectId?.let { page.toString() })
    setSiteCookie("project_preview", previewUrl.takeIf { projectId != null })
    setSiteCookie("project_preview_width", previewSize?.width?.toInt()?.takeIf { projectId != null }?.toString())
    setSiteCookie("project_preview_height", previewSize?.height?.toInt()?.takeIf { projectId != null }?.toString())
    cookieManager.flush()
}

/** Writes the web session's cookies through to storage, so the editor and the site share them. */
fun Context.syncCookies() = cookieManager.flush()

/**
 * Detaches what the app gave a WebView (its bridge, clients and history), so a WebView about to be
 * destroyed holds nothing of the app's.
 */
fun android.webkit.WebView.releaseWebViewResources() {
    stopLoading()
    removeJavascriptInterface("Android")
    webChromeClient = null
    webViewClient = android.webkit.WebViewClient()
    clearHistory()
}
