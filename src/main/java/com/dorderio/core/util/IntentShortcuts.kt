package com.dorderio.core.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/*
 * Intents: creating them for a class, starting services, pending intents, the flags a start needs, opening web
 * addresses, and the ids and values screens pass to the fragments they open.
 */

// region Intents for a class

inline fun <reified T> Context.newIntent(vararg params: Pair<String, Any?>): Intent = intentFor<T>(*params)

@JvmName("newIntentIn")
inline fun <reified T> newIntent(context: Context, vararg params: Pair<String, Any?>): Intent =
    context.intentFor<T>(*params)

/** The intent, or null while the fragment is not attached. */
inline fun <reified T> Fragment.newIntent(vararg params: Pair<String, Any?>): Intent? = intentFor<T>(*params)

fun Context.newIntent(cls: Class<*>, vararg params: Pair<String, Any?>): Intent = intentFor(cls, *params)

@JvmName("newIntentOf")
fun newIntent(context: Context, cls: Class<*>, vararg params: Pair<String, Any?>): Intent = context.intentFor(cls, *params)

fun Context.makeIntent(cls: Class<*>, vararg params: Pair<String, Any?>): Intent = intentFor(cls, *params)

/** Starts the activity [T] with the extras given as pairs. */
inline fun <reified T> Fragment.openActivity(vararg params: Pair<String, Any?>) {
    intentFor<T>(*params)?.let { startActivity(it) }
}

/** Starts the activity of [intent], then runs [onStarted]. */
fun Context.openActivity(intent: Intent?, onStarted: (() -> Unit)? = null) {
    if (intent != null) startActivity(intent)
    onStarted?.invoke()
}

// endregion

// region Services

/**
 * Starts the service; where the platform no longer lets a background app start one, starts it as a foreground
 * service, which must then show its notification. Returns the service started, or null when there is none.
 */
fun Context.startServiceCompat(intent: Intent?): ComponentName? {
    intent ?: return null

    return try {
        startService(intent)
    } catch (e: IllegalStateException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else throw e
    }
}

@JvmName("startServiceCompatIn")
fun startServiceCompat(context: Context, intent: Intent?): ComponentName? = context.startServiceCompat(intent)

inline fun <reified T> Context.startServiceCompat(vararg params: Pair<String, Any?>): ComponentName? =
    startServiceCompat(intentFor<T>(*params))

fun Fragment.startServiceCompat(intent: Intent?): ComponentName? = context?.startServiceCompat(intent)

// endregion

// region Pending intents

/** The flags of the app's pending intents: they update an existing one, and are immutable where possible. */
val pendingIntentFlags: Int get() = getPendingIntentFlags()

fun pendingIntentFlags(): Int = getPendingIntentFlags()

/** A pending intent that starts the service of [intent], as a foreground service when [foreground]. */
fun Context.makePendingService(requestCode: Int, intent: Intent, foreground: Boolean = false): PendingIntent =
    if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        PendingIntent.getForegroundService(this, requestCode, intent, getPendingIntentFlags())
    else
        PendingIntent.getService(this, requestCode, intent, getPendingIntentFlags())

fun Context.servicePendingIntent(requestCode: Int, intent: Intent, foreground: Boolean = false): PendingIntent =
    makePendingService(requestCode, intent, foreground)

// endregion

// region Flags for a start

/** Starts the intent's activity in a task of its own. */
fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** Lets the intent be started from any context and lets its receiver read the content it points at. */
fun prepareForStart(intent: Intent): Intent =
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

fun Intent.prepareIntent(): Intent = prepareForStart(this)

@JvmName("prepareIntentOf")
fun prepareIntent(intent: Intent): Intent = prepareForStart(intent)

fun Intent.prepareForLaunch(): Intent = prepareForStart(this)

/** Lets the receiver of a share read the content it points at. */
fun Intent.prepareForShare(): Intent = addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

/** Limits a web address intent to apps that can open links from a browser. */
fun Intent.verifyIntent(): Intent = addCategory(Intent.CATEGORY_BROWSABLE)

// endregion

/** Marks an activity that only passes work on, such as a redirect, rather than showing a screen of the app. */
interface UtilityActivity

// region Values passed to fragments

private fun Fragment.putFragmentValue(key: String, value: Any?) {
    (arguments ?: android.os.Bundle().also { arguments = it }).putAll(bundleOf(key to value))
}

/** Passes the id the opened screen reports its results with, as its "item" argument. */
fun <F : Fragment> F.withRequestId(id: Long): F = apply { putFragmentValue("item", id) }

fun Fragment.setRequestId(id: Number) = putFragmentValue("item", id.toLong())

fun Fragment.setCallerId(id: Long?) = putFragmentValue("item", id)

fun Fragment.putIdArgument(id: Long) = putFragmentValue("item", id)

fun Fragment.setActivityKey(key: Any?) = putFragmentValue("item", key)

/** The position of a page fragment, as its "index" argument. */
fun Fragment.setPagePosition(position: Int) = putFragmentValue("index", position)

fun Fragment.setPosition(position: Int) = setPagePosition(position)

fun Fragment.setIndex(index: Int) = setPagePosition(index)

fun Fragment.setPageIndex(index: Int) = setPagePosition(index)

/** The type of files a picker offers. */
fun Fragment.setMimeType(mimeType: String) = putFragmentValue("argMimeType", mimeType)

/** Adds the pairs to the fragment's arguments. */
fun Fragment.putExtras(vararg params: Pair<String, Any?>) {
    (arguments ?: android.os.Bundle().also { arguments = it }).putAll(bundleOf(*params))
}

/** Tells the activity that the screen finished with a result. */
fun Fragment.resultOk() {
    activity?.setResult(Activity.RESULT_OK)
}

// endregion
