package com.dorderio.core.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebView
import androidx.fragment.app.Fragment
import java.util.Locale

/**
 * The application context, kept from the first [initContext] call. Activities and fragments call
 * initContext as they are created, so helpers without a context (string, colour and preference
 * lookups) can still reach the app's resources.
 */
@SuppressLint("StaticFieldLeak")
private var applicationContextRef: Context? = null

/**
 * The resources of the last started or resumed activity, so strings follow the activity's locale.
 * Null until the first activity is seen.
 */
var resources: Resources? = null
    private set

/**
 * Activities created and not yet destroyed. Kept by [SessionListener].
 */
var initCount = 0

/**
 * Activities started and not yet stopped; 0 means the app is in the background. Kept by
 * [SessionListener].
 */
var sessionCount = 0

@JvmName("sessionCountNow")
fun getSessionCount() = sessionCount

/**
 * Keeps the application context of [context]. Later calls keep the first one.
 */
fun initContext(context: Context) {
    if (applicationContextRef == null)
        applicationContextRef = context.applicationContext ?: context

    if (resources == null)
        resources = context.resources
}

@JvmName("initContextOf")
fun Context.initContext() = initContext(this)

/**
 * Takes the resources of [context] unless some are already kept.
 */
fun initResources(context: Context) {
    initContext(context)

    if (resources == null)
        resources = context.resources
}

/**
 * Takes the resources of [context], which has just become visible.
 */
fun updateResources(context: Context) {
    initContext(context)
    resources = context.resources
}

/**
 * The application context. Before the first [initContext] call it is taken from the running
 * application.
 */
val appContext: Context
    get() = applicationContextRef
        ?: (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context)
            ?.also { initContext(it) }
        ?: throw IllegalStateException("initContext() was not called")

/**
 * The resources strings and dimensions are read from: the current activity's, else the app's.
 */
internal fun currentResources(): Resources = resources ?: appContext.resources

fun appResources(): Resources = appContext.resources

/**
 * The activity this context belongs to, unwrapping [ContextWrapper]s; null for the application or
 * a service.
 */
fun Context.findActivity(): Activity? {
    var context: Context? = this

    while (context != null) {
        if (context is Activity)
            return context

        context = (context as? ContextWrapper)?.baseContext
    }

    return null
}

val Context.findActivity: Activity
    get() = findActivity() ?: throw IllegalStateException("$this belongs to no activity")

val Context.activity: Activity?
    get() = findActivity()

fun Context.toActivity(): Activity? = findActivity()

fun unwrapContext(context: Context?): Activity? = context?.findActivity()

fun Context.toContext(): Context = this

fun Fragment.toContext(): Context = requireContext()

/**
 * This activity, or null once it is finishing or destroyed.
 */
fun Activity.activityIfAlive(): Activity? = takeIf { !it.isFinishing && !it.isDestroyed }

val appPackageName: String
    get() = appContext.packageName

val packageName: String
    get() = appContext.packageName

@JvmName("packageNameNow")
fun getPackageName(): String = appContext.packageName

/**
 * The package name without the ".debug" suffix of debug builds, as the backend knows the app.
 */
val debugPackageName: String
    get() = appContext.packageName.removeSuffix(".debug")

@JvmName("debugPackageNameNow")
fun getDebugPackageName(): String = debugPackageName

/**
 * Version name of the WebView (Chrome) package, or "unknown".
 */
val chromeVersion: String
    get() = try {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WebView.getCurrentWebViewPackage()?.versionName
        else
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo("com.google.android.webview", 0).versionName)
            ?: "unknown"
    } catch (e: Exception) {
        "unknown"
    }

@JvmName("chromeVersionNow")
fun getChromeVersion(): String = chromeVersion

@get:SuppressLint("HardwareIds")
val deviceIdOrUnknown: String
    get() = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotEmpty() } ?: "unknown"

@JvmName("deviceIdOrUnknownNow")
fun getDeviceIdOrUnknown(): String = deviceIdOrUnknown

fun getNetworkOperatorOrUnknown(): String =
    (appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
        ?.networkOperatorName?.takeIf { it.isNotEmpty() } ?: "unknown"

/**
 * The locale the app shows its texts in.
 */
fun currentLocale(): Locale =
    AppHooks.localeWrapper?.locale
        ?: currentResources().configuration.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) it.locales[0] else @Suppress("DEPRECATION") it.locale
        }
        ?: Locale.getDefault()

fun appLocale(): Locale = currentLocale()

val isNougatOrLater: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

@JvmName("isNougatOrLaterNow")
fun isNougatOrLater(): Boolean = isNougatOrLater

/**
 * From Android 7 the notification header shows the app name, so a title repeating it is not
 * needed.
 */
fun isAppNameShown(): Boolean = isNougatOrLater

fun skipNotificationTitle(): Boolean = isAppNameShown()

/**
 * The signed-in user's id, 0 when nobody is signed in.
 */
val userId: Int
    get() = getDefault().getString("user_id", null)?.toIntOrNull() ?: 0
