package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.base.appContext
import com.dorderio.core.base.prefs
import com.dorderio.core.util.reportException
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import de.greenrobot.event.EventBus
import org.json.JSONArray

/*
 * Lists kept in the account preferences (the user's format orders and custom formats, read back
 * by FormatLists and BaseJson), temporary files, the push token, and small lifecycle helpers.
 */

// String lists -----------------------------------------------------------------------------------

/**
 * Stores [list] under [key] as a JSON array, where String.getStringList reads it.
 */
fun setStringList(list: List<String>, key: String) {
    userPreferences().edit().putString("prefsKeyStringList_$key", JSONArray(list).toString()).apply()
}

fun saveStringList(list: List<String>, key: String) = setStringList(list, key)

fun loadStringList(key: String): MutableList<String> = key.getStringList()

/**
 * The format order of the section with this id; with none, the order of the sections themselves (FORMAT_ORDER, which
 * the format order screen arranges).
 */
fun String.loadFormatOrder(): MutableList<String> = ifEmpty { "FORMAT_ORDER" }.getStringList()

fun List<String>.saveFormatOrder(sectionId: String) = setStringList(this, sectionId)

/**
 * The order of the format sections.
 */
fun setFormatOrder(order: List<String>) = setStringList(order, "FORMAT_ORDER")

fun saveCollectionOrder(order: List<String>) = setStringList(order, "COLLECTION_ORDER")

/**
 * Stores the user's custom formats, newest first, where customFormats reads them.
 */
fun saveCustomFormats(formats: List<LayoutFormat>) {
    userPreferences().edit().putString("prefsKeyCustomFormats", Gson().toJson(formats)).apply()
}

fun loadCustomFormats(): List<LayoutFormat> = customFormats()

// Files ------------------------------------------------------------------------------------------

/**
 * A new empty file in the cache, or null when none could be made.
 */
fun Context.tempFile(): File? = try {
    File.createTempFile("tmp", null, cacheDir)
} catch (e: IOException) {
    reportException(e)
    null
}

/**
 * A new empty folder in the cache, where an import puts its copy under the content's own name.
 */
@Throws(IOException::class)
fun Context.newTempFile(): File = File.createTempFile("tmp", null, cacheDir).apply { delete(); mkdir() }

/**
 * The cache folder for files on their way to the server.
 */
val tempFolder: File? get() = File(appContext.cacheDir, "temp").takeIf { it.isDirectory || it.mkdirs() }

fun File.sizeInMb(): Double = length() / (1024.0 * 1024.0)

@JvmName("sizeInMbOf")
fun sizeInMb(file: File): Double = file.sizeInMb()

// Push -------------------------------------------------------------------------------------------

/**
 * The device's Firebase push token, once registered; null before.
 */
fun pushToken(): String? = prefs().getString(AppConfig.PREFS_KEY_FIREBASE_TOKEN, null)?.takeIf { it.isNotEmpty() }

@get:JvmName("getPushTokenValue")
val pushToken: String? get() = pushToken()

fun saveFirebaseToken(token: String) {
    prefs().edit().putString(AppConfig.PREFS_KEY_FIREBASE_TOKEN, token).apply()
}

// Events and lifecycle ---------------------------------------------------------------------------

fun Any.registerEventBus() {
    EventBus.getDefault().let { if (!it.isRegistered(this)) it.register(this) }
}

@JvmName("registerEventBusFor")
fun registerEventBus(subscriber: Any) = subscriber.registerEventBus()

fun Any.unregisterEventBus() {
    EventBus.getDefault().let { if (it.isRegistered(this)) it.unregister(this) }
}

fun Any.registerForEvents() = registerEventBus()

@JvmName("registerForEventsOf")
fun registerForEvents(subscriber: Any) = subscriber.registerEventBus()

fun Any.unregisterFromEvents() = unregisterEventBus()

/**
 * Starts the app again from its launcher screen, e.g. after the language changed.
 */
fun restartApp(activity: Activity) {
    val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ?: return
    activity.startActivity(intent)
    activity.finish()
}

fun LifecycleOwner.runSuspend(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch(block = block)

/**
 * Runs [block] in the fragment's lifecycle; a failure is reported instead of crashing the app.
 */
fun Fragment.launchSafely(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        reportException(t)
    }
}

/**
 * Lets the main thread draw before going on.
 */
suspend fun yieldToUi() = yield()
