package com.dorderio.core.util

import android.os.Bundle
import com.dorderio.core.base.gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/*
 * Conversions between objects and JSON text through the app's Gson, and null-aware reads of org.json values.
 *
 * Gson writes org.json objects as their internal fields, so a JSONObject or JSONArray is written as its own text.
 * Parsing JSON into untyped maps and writing it again drops repeated keys, which is how callers recover from JSON
 * that the typed parse rejects for a duplicate key.
 */

// region Writing

/** This object as JSON text. */
fun Any?.toJson(): String = when (this) {
    is JSONObject, is JSONArray -> toString()
    else -> gson.toJson(this)
}

@JvmName("toJsonOf")
fun toJson(value: Any?): String = value.toJson()

fun Any?.toJsonString(): String = toJson()

@JvmName("toJsonStringOf")
fun toJsonString(value: Any?): String = value.toJson()

fun serialize(value: Any?): String = value.toJson()

@JvmName("serializeReceiver")
fun Any?.serialize(): String = toJson()

fun serializeJson(value: Any?): String = value.toJson()

/** This object as JSON text, written as the declared type [T] rather than the runtime class. */
inline fun <reified T> T.toTypedJson(): String = gson.toJson(this, object : TypeToken<T>() {}.type)

/** JSON text for a request body. */
fun Any?.toJsonBody(): String = toJson()

/** The string itself, or any other value as JSON text. */
val Any?.stringOrJson: String get() = this as? String ?: toJson()

/** JSON text of a value parsed into untyped maps and lists, in which repeated keys are already merged. */
fun Any.removeDuplicateKeys(): String = toJson()

fun withoutDuplicateKeys(value: Any?): String = value.toJson()

fun Any.toDedupedJson(): String = toJson()

fun Any.toJsonWithoutDuplicateKeys(): String = toJson()

// endregion

// region Parsing

/** The object of type [T] this JSON text holds, or null for the JSON literal null. */
inline fun <reified T> String.toObject(): T? = gson.fromJson<T>(this, object : TypeToken<T>() {}.type)

fun <T> String.toObject(token: TypeToken<T>): T? = gson.fromJson<T>(this, token.type)

/** The object of type [T] this JSON object describes. */
inline fun <reified T> JSONObject.toObject(): T? = toString().toObject<T>()

/** Like [toObject], but null when the text does not parse into a [T]. */
inline fun <reified T> String.toObjectOrNull(): T? =
    try {
        toObject<T>()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        null
    }

inline fun <reified T> String.parseJson(): T? = toObject<T>()

fun <T> String.parseJson(token: TypeToken<T>): T? = toObject(token)

fun <T> String.parseGson(token: TypeToken<T>): T? = toObject(token)

inline fun <reified T> parse(json: String): T? = json.toObject<T>()

fun <T> parseFormatList(json: String, token: TypeToken<T>): T? = json.toObject(token)

/** Reads the whole stream as UTF-8 text and closes it. */
fun InputStream.readString(): String = bufferedReader().use { it.readText() }

// endregion

// region Bundles

/** Stores [value] as JSON text under [key]. */
fun Bundle.putJson(key: String, value: Any?) = putString(key, value.toJson())

fun Bundle.putJsonExtra(key: String, value: Any?) = putJson(key, value)

fun Bundle.putObject(key: String, value: Any?) = putJson(key, value)

// endregion

// region org.json reads

/** The value under [name], or null when there is none or it is JSON null. */
fun JSONObject.valueOrNull(name: String): Any? = if (isNull(name)) null else opt(name)

/** The string under [name], or null when there is none or it is JSON null; other values are given as text. */
fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

fun JSONObject.string(name: String): String? = optStringOrNull(name)

fun JSONObject.stringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.optNullableString(name: String): String? = optStringOrNull(name)

fun JSONObject.optStringNullable(name: String): String? = optStringOrNull(name)

fun JSONObject.optionalString(name: String): String? = optStringOrNull(name)

/** The string under [name], or an empty string when there is none. */
fun JSONObject.optStringValue(name: String): String = optStringOrNull(name) ?: ""

/** The string under [name] when it is not empty; otherwise [fallback]. */
fun JSONObject.optNonEmptyString(name: String, fallback: String? = null): String? =
    optStringOrNull(name)?.takeIf { it.isNotEmpty() } ?: fallback

/** The string at [index], or null when there is none or it is JSON null. */
fun JSONArray.optStringOrNullAt(index: Int): String? = if (isNull(index)) null else optString(index)

fun JSONArray.optStringAt(index: Int): String? = optStringOrNullAt(index)

// endregion

// region Enum names

/** The name Gson writes for this constant: its [SerializedName], else its name in lower case. */
val Enum<*>.serializedName: String
    get() = runCatching { declaringJavaClass.getField(name).getAnnotation(SerializedName::class.java)?.value }.getOrNull()
        ?: name.lowercase(Locale.ROOT)

fun Enum<*>.toSerializedName(): String = serializedName

// endregion
