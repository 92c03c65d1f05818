/*
 * Extension helpers over Android SharedPreferences that read and write typed values, keys given
 * either as strings or as string resource ids resolved through stringById. Setters on
 * SharedPreferences open an editor and call apply() at once, while setters on
 * SharedPreferences.Editor return the editor so several writes can be chained before one commit.
 * Doubles are stored as their text form because SharedPreferences has no double type. Objects are
 * stored as JSON through Gson, and getJson/getJsonById read them back through fromJsonOrNull,
 * falling back to an empty JSON array when the stored text cannot be parsed.
 */
package com.dorderio.core.base

import android.annotation.SuppressLint
import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.dorderio.core.util.reportErrorWithThrowable
import com.dorderio.core.util.ObjectTypeToken
import com.dorderio.core.util.error
import com.dorderio.core.util.ioContext
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.stringOrJson
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The SupervisorJob lets one failing child coroutine fail without cancelling the scope or its
 * other children.
 */
val scope = CoroutineScope(ioContext() + SupervisorJob())

/**
 * Returns the preferences registered for the given [target], registering them on first use.
 */
@JvmOverloads
fun getPreferences(target: String? = null) = Preferences.getOrCreatePreferences(appContext, target)

/**
 * edit() hands back an editor that the caller is expected to commit or apply, so lint's
 * uncommitted-editor warning is suppressed here.
 */
@SuppressLint("CommitPrefEdits")
fun SharedPreferences.editor(): SharedPreferences.Editor = edit()

/**
 * Returns an editor for the preferences of the given [target].
 */
@JvmOverloads
fun getEditor(target: String? = null) = getPreferences(target).editor()

/**
 * There are three cases. With listType, the value is serialized with that full generic type, which
 * erasure would otherwise lose. A non-null value without listType goes through stringOrJson. A
 * null value removes the key, so storing null deletes the entry rather than writing text.
 */
@JvmOverloads
fun <T> SharedPreferences.Editor.putJson(key: String, value: T, listType: TypeToken<T>? = null)
        : SharedPreferences.Editor =
    if (listType != null)
        putString(key, defaultGson.toJson(value, listType.type))
    else if (value != null)
        putString(key, value.stringOrJson)
    else
        remove(key)

/**
 * The result is true in every case, because apply() writes asynchronously and reports no outcome.
 */
@JvmOverloads
fun <T> SharedPreferences.putJson(key: String, value: T, listType: TypeToken<T>? = null): Boolean =
    editor()
        .putJson(key, value, listType)
        .apply()
        .let { true }

fun SharedPreferences.remove(key: String) = editor().remove(key).apply()

fun SharedPreferences.putString2(key: String, value: String) = editor().putString(key, value).apply()
/**
 * A missing key reads as the empty string.
 */
fun SharedPreferences.getString(key: String) = getString(key, "")!!
/**
 * The value is stored as text, for example 1.5 as "1.5", and getDouble parses it back.
 */
fun SharedPreferences.putDouble(key: String, value: Double) = editor().putString(key, value.toString()).apply()
fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor = putString(key, value.toString())

@JvmOverloads
fun SharedPreferences.getDouble(key: String, defaultValue: Double = 0.0) =
    getString(key, null)?.toDouble() ?: defaultValue

fun SharedPreferences.putFloat2(key: String, value: Float) = editor().putFloat(key, value).apply()
fun SharedPreferences.getFloat(key: String) = getFloat(key, 0f)

fun SharedPreferences.putInt2(key: String, value: Int) = editor().putInt(key, value).apply()
fun SharedPreferences.getInt(key: String) = getInt(key, 0)

fun SharedPreferences.putLong2(key: String, value: Long) = editor().putLong(key, value).apply()
fun SharedPreferences.getLong(key: String) = getLong(key, 0L)

fun SharedPreferences.putBoolean2(key: String, value: Boolean) = editor().putBoolean(key, value).apply()
fun SharedPreferences.getBoolean(key: String) = getBoolean(key, false)

fun SharedPreferences.putStringSet2(key: String, value: Set<String>) = editor().putStringSet(key, value).apply()
/**
 * A missing key gives a new empty HashSet.
 */
fun SharedPreferences.getStringSet(key: String) = getStringSet(key, HashSet())!!

/**
 * Parses [json] as [type], retrying once with duplicate keys removed if Gson rejects them.
 * Failures are reported and result in null.
 */
private fun <T> fromJsonOrNull(jsonGson: Gson, json: String, type: Type): T? {
    // The parse is wrapped in a Result so its failure can be inspected below.
    // CancellationException is rethrown so coroutine cancellation is never swallowed.
    val result = try {
        Result.success(jsonGson.fromJson<T>(json, type))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }
    // On success the parsed value is returned, and that value may itself be null.
    val failure = result.exceptionOrNull() ?: return result.getOrNull()

    // Only a JsonSyntaxException whose message mentions a duplicate key gets a second attempt.
    // Every other failure goes straight to the else branch.
    if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
        reportErrorWithThrowable("Duplicate JSON key, falling back to remove duplicates and retry", failure)

        val retry = try {
            // The retry first parses the text with jsonGson into the ObjectTypeToken type. It then
            // turns that intermediate back into text with stringOrJson and parses it into type
            // with gson. If the intermediate is null, the result is null.
            Result.success(jsonGson.fromJson(json, ObjectTypeToken())?.let { gson.fromJson<T>(it.stringOrJson, type) })
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        val retryFailure = retry.exceptionOrNull() ?: return retry.getOrNull()
        // Both the original text and the retry failure go into the reported exception. Once error
        // returns, control reaches the final null.
        error(Exception("$type cannot be deserialized from $json", retryFailure))
    } else {
        error(Exception("$type cannot be deserialized from $json", failure))
    }
    return null
}

/**
 * A missing key is read as "[]". If the stored text fails to parse or parses to null, "[]" itself
 * is parsed into the type. For example, with TypeToken<List<String>> and corrupt stored text, the
 * result is an empty list. The !! throws if even "[]" gives null for that type.
 */
fun <T> SharedPreferences.getJson(key: String, listType: TypeToken<T>): T =
    fromJsonOrNull<T>(defaultGson, getString(key, "[]")!!, listType.type)
        ?: fromJsonOrNull<T>(defaultGson, "[]", listType.type)!!

/**
 * Each ById helper resolves its key with stringById(resId) and then delegates to the key-based
 * helper of the same value type.
 */
fun SharedPreferences.Editor.putBooleanById(@StringRes resId: Int, value: Boolean): SharedPreferences.Editor =
    putBoolean((stringById(resId)), value)

fun SharedPreferences.putBooleanById(@StringRes resId: Int, value: Boolean) =
    putBoolean2((stringById(resId)), value)

fun SharedPreferences.Editor.putDoubleById(@StringRes resId: Int, value: Double): SharedPreferences.Editor =
    putDouble(stringById(resId), value)

fun SharedPreferences.putDoubleById(@StringRes resId: Int, value: Double) =
    putDouble((stringById(resId)), value)

fun SharedPreferences.Editor.putFloatById(@StringRes resId: Int, value: Float): SharedPreferences.Editor =
    putFloat((stringById(resId)), value)

fun SharedPreferences.putFloatById(@StringRes resId: Int, value: Float) =
    putFloat2((stringById(resId)), value)

fun SharedPreferences.Editor.putIntById(@StringRes resId: Int, value: Int): SharedPreferences.Editor =
    putInt((stringById(resId)), value)

fun SharedPreferences.putIntById(@StringRes resId: Int, value: Int) =
    putInt2((stringById(resId)), value)

fun SharedPreferences.Editor.putLongById(@StringRes resId: Int, value: Long): SharedPreferences.Editor =
    putLong((stringById(resId)), value)

fun SharedPreferences.putLongById(@StringRes resId: Int, value: Long) =
    putLong2((stringById(resId)), value)

fun SharedPreferences.Editor.putStringById(@StringRes resId: Int, value: String): SharedPreferences.Editor =
    putString((stringById(resId)), value)

fun SharedPreferences.putStringById(@StringRes resId: Int, value: String) =
    putString2((stringById(resId)), value)

fun SharedPreferences.Editor.putStringSetById(@StringRes resId: Int, value: Set<String>): SharedPreferences.Editor =
    putStringSet((stringById(resId)), value)

fun SharedPreferences.putStringSetById(@StringRes resId: Int, value: Set<String>) =
    putStringSet2((stringById(resId)), value)

fun SharedPreferences.Editor.removeById(@StringRes resId: Int): SharedPreferences.Editor =
    remove(stringById(resId))

fun SharedPreferences.removeById(@StringRes resId: Int) =
    remove(stringById(resId))

/**
 * The cases are the same as in the key-based Editor.putJson, but serialization uses gson instead
 * of defaultGson.
 */
@JvmOverloads
fun <T> SharedPreferences.Editor.putJsonById(
    @StringRes resId: Int,
    value: T,
    listType: TypeToken<T>? = null
): SharedPreferences.Editor {
    val key = stringById(resId)
    return if (listType != null)
        putString(key, gson.toJson(value, listType.type))
    else if (value != null)
        putString(key, value.stringOrJson)
    else
        remove(key)
}

/**
 * This applies immediately and returns true in every case, like the key-based putJson.
 */
@JvmOverloads
fun <T> SharedPreferences.putJsonById(
    @StringRes resId: Int,
    value: T,
    listType: TypeToken<T>? = null
): Boolean =
    editor()
        .putJsonById(resId, value, listType)
        .apply()
        .let { true }

/**
 * This mirrors getJson, including the "[]" fallback, but parses with gson instead of defaultGson.
 */
fun <T> SharedPreferences.getJsonById(@StringRes resId: Int, listType: TypeToken<T>): T =
    fromJsonOrNull<T>(gson, getString(stringById(resId), "[]")!!, listType.type)
        ?: fromJsonOrNull<T>(gson, "[]", listType.type)!!

@JvmOverloads
fun SharedPreferences.getBoolean(@StringRes resId: Int, defaultValue: Boolean = false) =
    getBoolean((stringById(resId)), defaultValue)

@JvmOverloads
fun SharedPreferences.getString(@StringRes resId: Int, defaultValue: String = "") =
    getString((stringById(resId)), defaultValue)!!

@JvmOverloads
fun SharedPreferences.getInt(@StringRes resId: Int, defaultValue: Int = 0) =
    getInt((stringById(resId)), defaultValue)

@JvmOverloads
fun SharedPreferences.getFloat(@StringRes resId: Int, defaultValue: Float = 0.0f) =
    getFloat((stringById(resId)), defaultValue)

/**
 * This reads the string-stored form written by putDouble, not a float entry.
 */
@JvmOverloads
fun SharedPreferences.getDouble(@StringRes resId: Int, defaultValue: Double = 0.0) =
    getDouble((stringById(resId)), defaultValue)

@JvmOverloads
fun SharedPreferences.getLong(@StringRes resId: Int, defaultValue: Long = 0) =
    getLong((stringById(resId)), defaultValue)

fun SharedPreferences.containsById(@StringRes resId: Int) = (stringById(resId)).let(this::contains)

/**
 * A missing key gives defaultValue, which is a new empty HashSet unless the caller passes one.
 */
@JvmOverloads
fun SharedPreferences.getStringSet(@StringRes resId: Int, defaultValue: Set<String> = HashSet()) = getStringSet((stringById(resId)), defaultValue)!!

inline fun <reified T> SharedPreferences.getUnsupportedById(@StringRes resId: Int): T? =
    getUnsupported(stringById(resId))

/**
 * Because the function is inline with a reified T, the anonymous TypeToken captures the caller's
 * full generic type at runtime.
 */
inline fun <reified T> SharedPreferences.getUnsupported(key: String): T? =
    try {
        // A missing key or the literal text "{}" both yield null without parsing.
        getString(key, null)?.takeIf { it != "{}" }?.let {
            gson.fromJson<T>(it, object : TypeToken<T>() {}.type)
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown. Any other failure is logged with logThrowable and turned into
        // a null result.
        if (e is CancellationException) throw e
        logThrowable(6, e)
        null
    }
