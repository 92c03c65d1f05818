package com.dorderio.app.utilities

import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/*
 * Opening other apps: the company's own apps at a deep link of their scheme, any app by package,
 * and the Play Store listing when an app is missing. Each opening is tracked with where it came
 * from.
 */

private fun Context.startOrFalse(intent: Intent): Boolean = try {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

private fun trackAppOpen(app: String, source: String?) =
    Analytics.logEvent("Open app", mapOf("app" to app, "source" to (source ?: "unknown")))

/**
 * The app's Play Store page, in the store app when there is one; [referrer] is passed as the
 * install referrer.
 */
fun Context.openAppInStore(packageName: String = this.packageName, reason: String? = null, referrer: String? = null): Boolean {
    reason?.let { Analytics.logEvent("Open store", mapOf("package" to packageName, "reason" to it)) }
    val query = "id=$packageName" + (referrer?.let { "&referrer=" + Uri.encode(it) } ?: "")
    return startOrFalse(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?$query")))
        || startOrFalse(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?$query")))
}

fun Context.openStoreListing(packageName: String, reason: String? = null) = openAppInStore(packageName, reason)

/**
 * Lets the user rate this app in the store.
 */
fun Context.openStoreRating() = openAppInStore(packageName, "rating")

/**
 * Sends the user to the store for the current version, then runs [andThen].
 */
fun Context.updateApp(andThen: (() -> Unit)? = null) {
    openAppInStore(packageName, "update")
    andThen?.invoke()
}

fun Context.openUrl(url: String): Boolean = startOrFalse(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Opens [file] in an app that shows its type, through the app's file provider; false when there is none. */
fun Context.openFile(file: File): Boolean {
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    return startOrFalse(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

/**
 * Opens [app] at [path] when it is installed, its store page otherwise. Returns whether the app
 * itself opened; [onSuccess] runs then.
 */
fun Context.openInApp(
    app: App,
    path: String? = null,
    track: Boolean = true,
    unlockTypeViaFluer: String? = null,
    onSuccess: (() -> Unit)? = null
): Boolean {
    if (track) trackAppOpen(app.toKey(), path)
    val fullPath = path?.let { if (unlockTypeViaFluer != null) "$it${if ('?' in it) '&' else '?'}unlock=$unlockTypeViaFluer" else it }

    val opened = app.isInstalled(this) && (
        app.scheme?.let { startOrFalse(Intent(Intent.ACTION_VIEW, Uri.parse(app.getLaunchUrl(fullPath.orEmpty()))).setPackage(app.packageName)) } == true ||
            packageManager.getLaunchIntentForPackage(app.packageName)?.let { startOrFalse(it) } == true
        )

    if (opened) onSuccess?.invoke()
    else openAppInStore(app.packageName, referrer = "utm_source=$packageName" + (path?.let { "&utm_content=$it" } ?: ""))
    return opened
}

/**
 * Opens [app]; the names of the other parameters are the ones its callers use for where the user
 * came from. [incomingLoginLink] lands the user signed in at that link of the app.
 */
fun Context.openApp(
    app: App,
    path: String? = null,
    incomingLoginLink: String? = null,
    origin: String? = null,
    source: String? = null,
    analyticsLabel: String? = null
): Boolean {
    trackAppOpen(app.toKey(), origin ?: source ?: analyticsLabel ?: path)
    return openInApp(app, incomingLoginLink?.let { "login?link=" + Uri.encode(it) } ?: path, track = false)
}

/**
 * Opens [app] for an ad or banner named [label].
 */
fun Context.openApp(label: String, app: App): Boolean = openApp(app, source = label)

fun Context.launchApp(app: App, path: String? = null, campaign: String? = null): Boolean {
    trackAppOpen(app.toKey(), campaign)
    return openInApp(app, path, track = false)
}

fun Context.openFluer(app: App = App.FLUER, origin: String? = null) = openApp(app, origin = origin)

fun Context.startApp(app: App, extraAction: String? = null) = openApp(app, source = extraAction)

fun Context.openAppForTool(app: App, source: String) = openApp(app, source = source)

fun Context.openOrInstall(app: App, fromDrawSection: String? = null) = openApp(app, source = fromDrawSection)

/**
 * Opens [app] at [path]; [referrer] is tracked as the source.
 */
fun Context.openLink(app: App, path: String? = null, referrer: String? = null) = openApp(app, path, source = referrer)

/**
 * Opens any installed app by package; the store page when it is missing.
 */
fun Context.openPackage(packageName: String, appName: String?, reason: String?): Boolean {
    trackAppOpen(appName ?: packageName, reason)
    return packageManager.getLaunchIntentForPackage(packageName)?.let { startOrFalse(it) } == true ||
        openAppInStore(packageName, reason).let { false }
}

fun Context.openPackage(packageName: String, reason: String?): Boolean = openPackage(packageName, null, reason)

/**
 * The brand variant app is installed, so its tools open there.
 */
val isFluerInstalled: Boolean get() = App.FLUER.isInstalled(com.dorderio.core.base.appContext)

fun shouldUseFluerApp(): Boolean = isFluerInstalled && !isFluerFlavor()

val prefersFluer: Boolean get() = shouldUseFluerApp()
