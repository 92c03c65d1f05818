package com.dorderio.app.utilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.fetchCompanyData as fetchCompanyResult
import com.dorderio.core.base.prefs
import com.dorderio.core.util.warn
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks of the connection and the account against the server, for screens that act on the
 * answer. Callbacks run on the main thread, in the screen's lifecycle: once the screen is gone
 * they are dropped.
 */

private fun Activity?.launchInScreen(block: suspend CoroutineScope.() -> Unit) {
    (this as? LifecycleOwner)?.lifecycleScope?.launch(block = block)
}

private suspend fun <T> requestOrNull(request: suspend () -> T): T? = try {
    request()
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    warn("Request failed", e)
    null
}

// Connection -------------------------------------------------------------------------------------

/** Whether the device has a connection that reaches the internet. */
private fun Context.hasInternet(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** Whether the app's API server answers at all (any HTTP status counts). */
private suspend fun serverReachable(): Boolean = withContext(Dispatchers.IO) {
    try {
        (URL(AppConfig.apiUrl).openConnection() as HttpURLConnection).run {
            requestMethod = "HEAD"
            connectTimeout = 10_000
            readTimeout = 10_000
            try {
                responseCode > 0
            } finally {
                disconnect()
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
}

/** True when connected; otherwise the connection error is shown and false returned. */
fun Activity?.checkConnection(): Boolean {
    val activity = this ?: return false
    return activity.hasInternet().also { connected -> if (!connected) activity.showConnectionError() }
}

fun Activity?.checkConnection(callback: (Boolean) -> Unit) = callback(checkConnection())

/** Reports whether the device is connected, without telling the user. */
fun Activity?.checkConnectivity(callback: (Boolean) -> Unit) = callback(this?.hasInternet() == true)

fun Activity?.checkInternet(callback: (Boolean) -> Unit) = checkConnectivity(callback)

/** Runs [block] when connected; otherwise shows the connection error. */
fun Activity?.checkOnline(block: () -> Unit) {
    if (checkConnection()) block()
}

fun Activity?.ensureConnected(block: () -> Unit) = checkOnline(block)

/** Reports whether the server can be reached, e.g. after a request timed out. */
fun Activity?.checkServer(callback: (Boolean) -> Unit) {
    val activity = this ?: return
    if (!activity.hasInternet()) return callback(false)
    activity.launchInScreen { callback(serverReachable()) }
}

fun Activity?.checkServerConnection(callback: (Boolean) -> Unit) = checkServer(callback)

// Account ----------------------------------------------------------------------------------------

/**
 * Reloads the signed-in user's details (business/users/me) and stores what the checks read from
 * them: the e-mail validation and the credit balance. Null when the request failed.
 */
private suspend fun refreshUserDetails(): JSONObject? {
    if (currentUserId().isEmpty()) return null
    val response = requestOrNull { Dorderio.repository.request<JSONObject>("business/users/me") } ?: return null
    val user = response.result?.takeIf { response.status in 200..299 } ?: return null
    if (user.has("validated"))
        prefs().edit().putBoolean("validated", user.optBoolean("validated")).apply()
    if (user.has("credit"))
        userPreferences().edit().putInt(AppConfig.PREFS_KEY_CREDIT, user.optInt("credit")).apply()
    return user
}

/** Reloads the user's status; [callback] gets whether that worked. */
fun fetchUserStatus(activity: Activity?, callback: (Boolean) -> Unit) =
    activity.launchInScreen { callback(refreshUserDetails() != null) }

/** Reloads the account after a refused request; [callback] gets true when the account is in order again. */
fun Activity?.checkAccountStatus(callback: (Boolean) -> Unit) = fetchUserStatus(this, callback)

/** True while a credits fetch is running, so a balance about to change is not acted on. */
@Volatile
var creditsUpdating: Boolean = false
    private set

/** The credit balance from the server, or null when it could not be loaded. */
fun Activity?.fetchCredits(callback: (Int?) -> Unit) =
    launchInScreen {
        creditsUpdating = true
        val credits = try {
            refreshUserDetails()?.let { creditBalance }
        } finally {
            creditsUpdating = false
        }
        callback(credits)
    }

fun Activity?.checkCredit(callback: (Int?) -> Unit) = fetchCredits(callback)

/** Whether the freshly loaded balance has credits left. */
fun Activity?.confirmCreditBalance(callback: (Boolean) -> Unit) =
    fetchCredits { credits -> callback(hasUnlimitedCredits || (credits ?: 0) > 0) }

/** The Play order id of the account's subscription, as stored when it was bought. */
fun Activity.fetchOrderId(callback: (String?) -> Unit) = callback(androidOrderIds().lastOrNull())

// Data -------------------------------------------------------------------------------------------

/** Loads a design again from the server; [callback] gets null when that failed. */
fun Activity?.fetchProject(id: Any?, callback: (Project?) -> Unit) {
    val projectId = id?.toString()?.takeIf { it.isNotEmpty() } ?: return callback(null)
    launchInScreen { callback(requestOrNull { Dorderio.repository.api.fetchProject(projectId) }) }
}

@JvmName("fetchProjectFor")
fun fetchProject(activity: Activity?, id: Any?, callback: (Project?) -> Unit) = activity.fetchProject(id, callback)

/** Loads the active company's data into the cache; [callback] gets the user's companies. */
fun Activity?.fetchCompanyData(callback: (List<Company>?) -> Unit) = launchInScreen {
    val company = requestOrNull { coroutineScope { fetchCompanyResult(Dorderio.repository, companyId(), false).first } }
    callback(Cache.companies ?: listOfNotNull(company))
}

/** Loads a company and, when [select] is set, makes it the active one; a failure is shown on [activity]. */
suspend fun fetchAndSelectCompany(activity: Activity, companyId: Long, select: Boolean): Company? {
    val company = requestOrNull { coroutineScope { fetchCompanyResult(Dorderio.repository, companyId, false).first } }
    if (company == null)
        activity.showConnectionError()
    else if (select)
        userPreferences().edit().putLong("prefsKeyActiveCompany", companyId).apply()
    return company
}

/** The user's scheduled posts (schedulepost/getposts); null when they could not be loaded. */
fun Activity?.fetchScheduledPosts(callback: (Set<ScheduledPost>?) -> Unit) {
    val activity = this ?: return
    activity.launchInScreen {
        val response = requestOrNull { Dorderio.repository.request<JSONArray>("schedulepost/getposts") }
        ScheduledPostsFetchHandler(callback, activity, false).invoke(response ?: ApiResult(null, 0))
    }
}

/** The setup steps of the brand kit from the remote config ("brand_kit_setup"); null when none are set. */
fun Activity.fetchScreenMap(callback: (JSONObject?) -> Unit) = callback(Dorderio.pushData?.optJSONObject("brand_kit_setup"))

/** The status JSON of a converted file's link; null when there is none. */
suspend fun fetchPdfConversion(linkUrl: String, force: Boolean): JSONObject? =
    requestOrNull { Dorderio.repository.request<JSONObject>(linkUrl, env = "", doubleTimeouts = force) }
        ?.takeIf { it.status in 200..299 }?.result

/** The name a conversion link shows: its file name without folders and query. */
fun String.conversionTitle(): String = Uri.decode(substringBefore('?').substringAfterLast('/'))

// Device -----------------------------------------------------------------------------------------

/** Wallet passes can be saved on this device (checked with Google Pay at start-up). */
fun Activity.checkWalletSupport(): Boolean = prefs().getBoolean(AppConfig.PREFS_KEY_WALLET_AVAILABLE, false)

/**
 * Makes sure a shared PDF can be read: on Android 12 and older the storage permission is asked
 * for when missing. [callback] gets whether it may be read.
 */
fun Activity.checkPdfAccess(callback: (Boolean) -> Unit) {
    val permission = Manifest.permission.READ_EXTERNAL_STORAGE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    ) return callback(true)

    val activity = this as? ComponentActivity ?: return callback(false)
    lateinit var launcher: ActivityResultLauncher<String>
    launcher = activity.activityResultRegistry.register("checkPdfAccess", ActivityResultContracts.RequestPermission()) { granted ->
        launcher.unregister()
        callback(granted)
    }
    launcher.launch(permission)
}

/** Whether an app on the device can show PDFs, so viewing can be offered next to editing. */
fun Activity.checkPdfViewer(): Boolean =
    Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://viewer/test.pdf"), "application/pdf")
        .resolveActivity(packageManager) != null
