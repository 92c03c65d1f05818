/*
 * Collects Android helpers for HTML parsing, MD5 hashing, URI and file conversion, network-state
 * checks, opening links, WebView setup and stream reading. The network checks share two private
 * helpers that fetch the active NetworkInfo and, on API 23 and later, its NetworkCapabilities on
 * backgroundDispatcher. networkStatus, isNetworkSlow and the availability checks all build their
 * answers from those two results. WebView creation goes through one shared Mutex so that
 * constructions run one at a time. The stream and hashing helpers rethrow coroutine cancellation
 * but log or return other failures.
 */
package com.dorderio.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.core.base.toResourceString

import com.dorderio.businesscards.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * On API 24 and later the legacy mode flag is passed; older devices use the flagless deprecated
 * overload. Both accept the same optional image getter and tag handler.
 */
@JvmOverloads
fun String.fromHtml(imageGetter: Html.ImageGetter? = null, tagHandler: Html.TagHandler? = null): Spanned? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler)
    else
        @Suppress("DEPRECATION")
        Html.fromHtml(this, imageGetter, tagHandler)

/**
 * This function assumes that the receiver [String] follows UTF-8 character set
 */
fun String.md5Hex(): String? =
    try {
        buildString {
            // The string is encoded with Kotlin's default charset, UTF-8, so the hash is of its
            // UTF-8 bytes; a 16-byte digest yields 32 lowercase hex characters.
            MessageDigest.getInstance("MD5").digest(this@md5Hex.toByteArray())
                .forEach { byte -> append(Integer.toHexString((byte.toInt() and 0xFF) or 0x100).substring(1, 3)) }
        }
    } catch (e: Throwable) {
        // Only a missing MD5 provider is logged and turned into null; cancellation and every other
        // throwable propagate to the caller.
        when (e) {
            is CancellationException -> throw e
            is NoSuchAlgorithmException -> {
                logThrowable(6, e)
                null
            }
            else -> throw e
        }
    }

fun File.fileToUri(): Uri =
    Uri.fromFile(this)

fun String.parseUri(): Uri =
    Uri.parse(this)

@JvmName("parseUriOf")
fun parseUri(uriString: String): Uri = Uri.parse(uriString)

/**
 * Shared by every withWebViewLock caller in the process, so all blocks run under this single lock.
 */
val getWebViewLock = Mutex()

/**
 * Polls every 10 ms while the lock is held, then suspends on lock() and runs the block. The unlock
 * sits in finally, so a throwing block still releases the lock.
 */
suspend inline fun <T> withWebViewLock(block: () -> T): T {
    while (getWebViewLock.isLocked)
        delay(10)

    getWebViewLock.lock()

    return try {
        block()
    } finally {
        getWebViewLock.unlock()
    }
}

/**
 * Creates a [WebView] while holding [getWebViewLock], so only one instance is created at any given moment.
 */
suspend fun createWebView(context: Context, useAppContext: Boolean = true): WebView =
    withWebViewLock { withContext(mainDispatcher) { WebView(if (useAppContext) context.applicationContext else context) } }

/**
 * Returns null when the application context is null; otherwise reads the active network on
 * backgroundDispatcher.
 */
private suspend fun Context.activeNetworkInfo(): NetworkInfo? =
    applicationContext?.run {
        withDispatcher(backgroundDispatcher) { connectivityManager.activeNetworkInfo }
    }

/**
 * Null below API 23, when there is no active network, or when the application context is null.
 */
private suspend fun Context.networkCapabilities(): NetworkCapabilities? =
    applicationContext?.run {
        withDispatcher(backgroundDispatcher) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) connectivityManager.run { activeNetwork?.let { getNetworkCapabilities(it) } } else null
        }
    }


const val ONLINE_LABEL = "(online)"
const val OFFLINE_LABEL = "(offline)"
const val SLOW_LABEL = "(SLOW!)"

/**
 * Example: type "MOBILE", subtype "LTE", 20000/5000 kbps, not slow, online gives "MOBILE LTE,
 * 20000 kbps download, 5000 kbps upload  (online)". The double space comes from the empty slow
 * label, and a missing network prints "null null".
 */
suspend fun Context.networkStatus(): String = withContext(backgroundDispatcher) {
    // Lookup failures become null, and that null then prints as "null" in the status text.
    val type = try { activeNetworkInfo()?.typeName } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
    val subType = try { activeNetworkInfo()?.subtypeName } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }

    val bandwidths = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = networkCapabilities()

            capabilities?.run {
                "$linkDownstreamBandwidthKbps kbps download, $linkUpstreamBandwidthKbps kbps upload"
            }
        } else
            null
    }

    val online = if (isNetworkAvailable()) ONLINE_LABEL else OFFLINE_LABEL
    val slow = if (isNetworkSlow()) SLOW_LABEL else ""

    "$type $subType${bandwidths?.let { ", $it" } ?: ""} $slow $online"
}

/**
 * Requires a connected active network. On API 23+ it also needs the validated capability, and
 * earlier it needs isAvailable. A null receiver or application context gives false.
 */
suspend fun Context?.isNetworkAvailable(): Boolean {
    if (this == null) return false
    val ctx = applicationContext ?: return false

    return ctx.activeNetworkInfo()?.isConnected == true && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ctx.networkCapabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    } else {
        ctx.activeNetworkInfo()?.isAvailable == true
    }
}

/**
 * With a null receiver or null scope the callback runs at once, synchronously, with false.
 * Otherwise the result is delivered from a coroutine launched in the given scope.
 */
fun Context?.isNetworkAvailable(scope: CoroutineScope? = this?.contextScope, callback: (Boolean) -> Unit) {
    if (this == null || scope == null) {
        callback(false)
        return
    }

    val appContext = applicationContext
    launchIn(scope) {
        callback(appContext.isNetworkAvailable())
    }
}

fun Fragment.checkFragmentNetworkAvailable(callback: (Boolean) -> Unit) {
    // A detached fragment has a null activity, so the callback receives false.
    activity.isNetworkAvailable(lifecycleScope, callback)
}

/**
 * Counts as stationary only when the network is connected, unmetered and on Wi-Fi, Ethernet or
 * VPN. Pre-23 devices also accept WiMAX and the proxy type. Example: a validated but metered LTE
 * network fails the unmetered test and returns false.
 */
suspend fun Context?.isStationaryNetworkActive(): Boolean =
    this?.applicationContext?.run {
        withDispatcher(backgroundDispatcher) {
            val activeNetwork = activeNetworkInfo()

            when {
                activeNetwork == null || !activeNetwork.isConnected -> false
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                    @Suppress("DEPRECATION")
                    !connectivityManager.isActiveNetworkMetered && activeNetwork.isAvailable && (
                        activeNetwork.type == ConnectivityManager.TYPE_WIFI || // 1
                            activeNetwork.type == ConnectivityManager.TYPE_ETHERNET || // 9
                            @Suppress("DEPRECATION")
                            activeNetwork.type == ConnectivityManager.TYPE_WIMAX || // 6
                            activeNetwork.type == 16 || // TYPE_PROXY
                            @Suppress("DEPRECATION")
                            activeNetwork.type == ConnectivityManager.TYPE_VPN // 17
                    )
                }
                else -> {
                    val activeNetworkCapabilities = networkCapabilities()

                    activeNetworkCapabilities != null &&
                            activeNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                            activeNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activeNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) &&
                            (
                                activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || // 1
                                activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || // 3
                                activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) // 4
                            )
                }
            }
        }
    } == true

/**
 * Before API 23 the network's legacy type decides. From API 23 on, a validated network that lacks
 * the capability noted beside the check counts as VPN-backed.
 */
suspend fun Context?.isVpnOrProxyActive(): Boolean =
    this?.applicationContext?.run {
        withDispatcher(backgroundDispatcher) {
            val activeNetwork = activeNetworkInfo()

            when {
                activeNetwork == null || !activeNetwork.isConnected -> false
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                    @Suppress("DEPRECATION")
                    activeNetwork.isAvailable && (
                        activeNetwork.type == 16 || // TYPE_PROXY
                            @Suppress("DEPRECATION")
                            activeNetwork.type == ConnectivityManager.TYPE_VPN // 17
                    )
                }
                else -> {
                    val activeNetworkCapabilities = networkCapabilities()

                    activeNetworkCapabilities != null &&
                            activeNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                            !activeNetworkCapabilities.hasCapability(15) // NOT_VPN
                }
            }
        }
    } == true

/**
 * A network is slow when the reported bandwidth is between 1 and 1023 kbps, or when it is an EDGE
 * or GPRS cellular network. Example: 512 kbps downstream is slow, 2048 is not, and 0 (unreported)
 * is not.
 */
suspend fun Context?.isNetworkSlow(upload: Boolean = false): Boolean =
    this?.applicationContext?.run {
        withDispatcher(backgroundDispatcher) {
            val activeNetwork = activeNetworkInfo()
            var bandwidthKbps = 0
            val capabilities = networkCapabilities()
            val isSlowBandwith = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && capabilities?.run {
                // bandwidthKbps is written here so the log message below can include the measured
                // speed.
                bandwidthKbps = if (upload) linkUpstreamBandwidthKbps else linkDownstreamBandwidthKbps

                (bandwidthKbps > 0 && bandwidthKbps < 1024)
            } == true

            // The subtype test alone is not enough; the network must also be mobile (legacy types)
            // or have cellular transport. This keeps a non-cellular network with a matching
            // subtype number from being flagged.
            val isSlowConnection = isSlowBandwith ||
                    activeNetwork?.run {
                        (subtype == TelephonyManager.NETWORK_TYPE_EDGE || subtype == TelephonyManager.NETWORK_TYPE_GPRS) && (
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                    type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN
                                else {
                                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                                }
                                )
                    } == true

            if (isSlowConnection) {
                // The non-null assertion holds because the bandwidth branch needs capabilities and
                // the subtype branch needs activeNetwork. The bandwidth suffix appears only when a
                // positive speed was read.
                logException(Exception("User has a slow connection, type ${activeNetwork!!.subtype}${if (bandwidthKbps > 0) ", $bandwidthKbps kbps" else ""}"))
            }

            isSlowConnection
        }
    } == true

fun String.stripHttpScheme() = removePrefix("https://").removePrefix("http://")

const val UTF8_ENCODING = "utf-8"
const val JSON_MIME_TYPE = "application/json"

/**
 * excludePackageNames is consulted only when chooserTitle is given; without a title the plain VIEW
 * intent is started.
 */
fun Context.open(
    uri: String?,
    errorMessageId: Int = R.string.unsupported_operation,
    chooserTitle: Int? = null,
    excludePackageNames: Array<String>,
    callback: (() -> Unit)? = null
) {
    // A null URI does nothing, and the callback is not invoked either.
    if (uri == null) return

    launchIn(contextScope) {
        try {
            val intent = withContext(backgroundDispatcher) {
                Intent(Intent.ACTION_VIEW, uri.parseUri()).run {
                    if (chooserTitle != null) {
                        val resInfos = packageManager.queryIntentActivities(this, 0)

                        val intentList = ArrayList<Intent>()

                        for (resInfo in resInfos) {
                            val packageName = resInfo.activityInfo.packageName

                            if (!excludePackageNames.contains(packageName)) {
                                intentList += Intent(Intent.ACTION_VIEW, uri.parseUri()).setPackage(packageName)
                            }
                        }
                        // Example: three handlers, one excluded, leaves two. The chooser opens
                        // with the first, and the second goes in as an initial intent. With none
                        // left the unfiltered intent is used, and with one left it is started
                        // directly.
                        when (intentList.size) {
                            0 -> this
                            1 -> intentList.single()
                            else -> Intent.createChooser(intentList.first(), chooserTitle.toResourceString()).putExtra(
                                Intent.EXTRA_INITIAL_INTENTS, intentList.drop(1).toTypedArray()
                            )
                        }
                    } else this
                }.also {
                    // Starting an activity from a non-Activity context needs a new-task flag,
                    // which is applied here.
                    if (this@open !is Activity) it.addNewTaskFlag()
                }
            }

            startActivity(intent)

            null
        } catch (e: Throwable) {
            when (e) {
                is CancellationException -> throw e
                is ActivityNotFoundException -> {
                    logThrowable(6, e)

                    e
                }
                else -> throw e
            }
        }?.let {
            ResourceMessageHelper.showMessage(errorMessageId, this@open)
        }

        // Runs after a successful start and after a handled ActivityNotFoundException.
        callback?.invoke()
    }
}

// WebView =========================================================================================

@SuppressLint("SetJavaScriptEnabled", "SdCardPath")
fun WebView.configureWebView(
    backgroundColor: Int = 0,
    callback: ((progress: Int) -> Unit)? = null
) {
    // History is cleared first, so a reused view does not keep back-navigation from earlier pages.
    clearHistory()
    settings.apply {
        javaScriptEnabled = true
        defaultTextEncodingName = UTF8_ENCODING
        setRenderPriority(WebSettings.RenderPriority.HIGH)
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        domStorageEnabled = true
        cacheMode = WebSettings.LOAD_DEFAULT
        databaseEnabled = true
        allowFileAccess = true
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false
    }
    // A value of 0 (fully transparent) is replaced by black with alpha 1, so the background is
    // never exactly zero.
    setBackgroundColor(if (backgroundColor == 0) Color.argb(1, 0, 0, 0) else backgroundColor)
    if (callback != null) {
        // In debuggable builds, passing a progress callback also turns on remote debugging of web
        // contents for every WebView in the process, not just this one.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true)
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                warn("WebView Console: ${consoleMessage.message()} -- ${consoleMessage.lineNumber()} : ${consoleMessage.sourceId()}")

                // Returning true reports the message as handled by this client after it is logged.
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                callback?.invoke(newProgress)
            }
        }
    }
}

// Input streams ===================================================================================

suspend fun HttpURLConnection.close(): Throwable? =
    withContext(ioDispatcher) {
        // Reading inputStream on HttpURLConnection can itself throw, for example on error
        // responses. That failure is logged and ignored so the error stream is still closed.
        try {
            inputStream?.close()
        } catch (e: Throwable) {
            when (e) {
                is CancellationException -> throw e
                else -> logThrowable(3, e)
            }
        }

        // Returns null when the error stream closes cleanly. Only a failure here is returned to
        // the caller; a failure on the input stream is not.
        return@withContext try {
            errorStream?.close()

            null
        } catch (e: Throwable) {
            when (e) {
                is CancellationException -> throw e
                else -> {
                    logThrowable(3, e)

                    e
                }
            }
        }
    }

@Throws(IOException::class)
private fun InputStream.readAllText(): String {
    // Bytes are collected first so multi-byte characters split across buffer reads decode correctly
    val result = ByteArrayOutputStream()
    // Reads 1024-byte chunks until read returns -1, then decodes all collected bytes as UTF-8 at
    // once.
    val bufferSize = 1024
    val buffer = ByteArray(bufferSize)
    var len: Int
    while (read(buffer).also { len = it } != -1) {
        result.write(buffer, 0, len)
    }
    return result.toString(Charsets.UTF_8.name())
}

@Throws(IOException::class)
fun InputStream.readText(closeStream: Boolean = true) =
    if (closeStream) {
        // use closes the stream even when reading throws. With closeStream false the caller keeps
        // ownership and must close it.
        use {
            it.readAllText()
        }
    } else
        readAllText()

// File handling ===================================================================================

/** Also accepts strings that parse as a file: URL */
fun String.toFile(): File =
    if (startsWith("file:"))
        /**
         * Example: "file:/tmp/a.txt" goes through URL and URI to File("/tmp/a.txt"). Malformed
         * file: URLs, or ones that File rejects, throw instead of falling back to the plain path.
         */
        File(URL(this).toURI())
    else
        File(this)

val String.startsWithHttp inline get() = startsWith("http", true)
