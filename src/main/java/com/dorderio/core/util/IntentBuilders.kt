package com.dorderio.core.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import java.io.Serializable

/*
 * Intents for a class with extras given as key to value pairs, and the flags the app sets on them.
 */

/**
 * Puts each pair as an extra of the type its value has. A null value is stored as a null extra.
 */
fun Intent.fillIntentExtras(params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        when (value) {
            null -> putExtra(key, null as Serializable?)
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is CharSequence -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Byte -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Bundle -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is IntArray -> putExtra(key, value)
            is LongArray -> putExtra(key, value)
            is FloatArray -> putExtra(key, value)
            is DoubleArray -> putExtra(key, value)
            is CharArray -> putExtra(key, value)
            is ShortArray -> putExtra(key, value)
            is ByteArray -> putExtra(key, value)
            is BooleanArray -> putExtra(key, value)
            is Array<*> -> when {
                value.isArrayOf<String>() -> @Suppress("UNCHECKED_CAST") putExtra(key, value as Array<String?>)
                value.isArrayOf<CharSequence>() -> @Suppress("UNCHECKED_CAST") putExtra(key, value as Array<CharSequence?>)
                value.isArrayOf<Parcelable>() -> @Suppress("UNCHECKED_CAST") putExtra(key, value as Array<Parcelable?>)
                else -> putExtra(key, value as Serializable)
            }
            is Serializable -> putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value.javaClass.name}")
        }
    }
    return this
}

// Intents for a class

inline fun <reified T> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).fillIntentExtras(params)

/** Null when the fragment has no activity. */
inline fun <reified T> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent? =
    activity?.intentFor<T>(*params)

fun Context.intentFor(cls: Class<*>, vararg params: Pair<String, Any?>): Intent =
    Intent(this, cls).fillIntentExtras(params)

inline fun <reified T> Context.intentOf(vararg params: Pair<String, Any?>): Intent = intentFor<T>(*params)

fun intentOf(context: Context, cls: Class<*>, vararg params: Pair<String, Any?>): Intent = context.intentFor(cls, *params)

@JvmName("intentOfClass")
fun Context.intentOf(cls: Class<*>, vararg params: Pair<String, Any?>): Intent = intentFor(cls, *params)

fun createIntent(context: Context, cls: Class<*>, vararg params: Pair<String, Any?>): Intent = context.intentFor(cls, *params)

@JvmName("createIntentForClass")
fun Context.createIntent(cls: Class<*>, vararg params: Pair<String, Any?>): Intent = intentFor(cls, *params)

fun createActivityIntent(context: Context, cls: Class<*>, vararg params: Pair<String, Any?>): Intent = context.intentFor(cls, *params)

fun Context.intentWithExtras(cls: Class<*>, vararg params: Pair<String, Any?>): Intent = intentFor(cls, *params)

inline fun <reified T> Context.forActivity(vararg params: Pair<String, Any?>): Intent = intentFor<T>(*params)

/** Null when the fragment has no activity. */
inline fun <reified T> Fragment.intentWith(vararg params: Pair<String, Any?>): Intent? = intentFor<T>(*params)

object IntentFactory {
    fun create(context: Context, cls: Class<*>, vararg params: Pair<String, Any?>): Intent = context.intentFor(cls, *params)
}

// Flags

fun Intent.addNewTaskFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

fun Intent.addClearTopFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

fun Intent.clearTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

@JvmName("clearTopOf")
fun clearTop(intent: Intent): Intent = intent.clearTop()

/** Together with FLAG_ACTIVITY_NEW_TASK, so the started activity becomes the root of a new task. */
fun Intent.clearTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

/** For activities started from a notification: a new task, replacing what was on top. */
fun Intent.applyLaunchFlags(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

/** For links opened in another app: its own task, without being kept in the recents of this one. */
fun Intent.applyDefaultFlags(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)

/** Lets the started activity read and write the content URIs the intent carries. */
fun Intent.grantingRuntimePermissions(): Intent =
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

/** Asks the started screen to skip its welcome and onboarding steps. */
fun Intent.disablingOnBoarding(): Intent = putExtra("argSkipWelcome", true)

/** Names this app as the referrer of the intent. */
fun Intent.extraReferrer(): Intent =
    putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + R::class.java.name.substringBeforeLast('.')))

// Pending intents

/** Updates an existing pending intent; immutable where the platform supports it. */
fun getPendingIntentFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    else
        PendingIntent.FLAG_UPDATE_CURRENT

val activityPendingFlags: Int
    get() = getPendingIntentFlags()

// Reading

/** The content the intent points at: its data, else the first stream or clip item. */
fun Intent.getIntentUri(): Uri? =
    data ?: (if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
             else @Suppress("DEPRECATION") getParcelableExtra(Intent.EXTRA_STREAM) as? Uri)
        ?: clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri

val Intent.intentUri: Uri?
    @JvmName("intentUriOf")
    get() = getIntentUri()
