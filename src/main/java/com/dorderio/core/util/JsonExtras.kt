package com.dorderio.core.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.dorderio.core.base.gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Type

/*
 * Objects passed between screens as JSON text (intent extras, fragment arguments, saved state),
 * read back through the app's Gson, and small reads of org.json values.
 *
 * Every reader gives null when the key is missing or its text does not parse; a parse failure is
 * logged.
 */

/** Parses [json] as [type]; null for null text or text that does not parse. */
@PublishedApi
internal fun <T> decodeJson(json: String?, type: Type): T? {
    if (json == null)
        return null
    return try {
        gson.fromJson<T>(json, type)
    } catch (e: JsonParseException) {
        logIt(Log.WARN, Exception("$type cannot be deserialized from $json", e))
        null
    }
}

// Text

inline fun <reified T> String?.fromJson(): T? = decodeJson(this, object : TypeToken<T>() {}.type)

fun <T> String?.fromJson(typeToken: TypeToken<T>): T? = decodeJson(this, typeToken.type)

@JvmName("fromJsonOf")
inline fun <reified T> fromJson(json: String?): T? = json.fromJson<T>()

inline fun <reified T> String?.jsonTypeFromJson(): T? = fromJson<T>()

inline fun <reified T> String?.fromJsonList(): List<T>? = decodeJson(this, object : TypeToken<List<T>>() {}.type)

/** With [type] the text is read as that type, else as T. */
inline fun <reified T> String?.fromJsonOrNull(type: TypeToken<*>? = null): T? =
    decodeJson(this, type?.type ?: object : TypeToken<T>() {}.type)

// Bundles (fragment arguments, saved state)

inline fun <reified T> Bundle.getJson(key: String): T? = getString(key).fromJson<T>()

fun <T> Bundle.getJson(key: String, typeToken: TypeToken<T>): T? = getString(key).fromJson(typeToken)

inline fun <reified T> Bundle.getJsonExtra(key: String): T? = getString(key).fromJson<T>()

fun <T> Bundle.getObject(key: String, typeToken: TypeToken<T>): T? = getString(key).fromJson(typeToken)

inline fun <reified T> Bundle.getParsed(key: String): T? = getString(key).fromJson<T>()

inline fun <reified T> Bundle.extraObject(key: String): T? = getString(key).fromJson<T>()

inline fun <reified T> Bundle.extraFromJson(key: String): T? = getString(key).fromJson<T>()

inline fun <reified T> Bundle.extraOrNull(key: String): T? = getString(key).fromJson<T>()

inline fun <reified T> Bundle.jsonToModel(key: String): T? = getString(key).fromJson<T>()

/** The object stored as JSON text under [key]. */
inline fun <reified T> Bundle.getStringOrNull(key: String): T? = getString(key).fromJson<T>()

// Intents

inline fun <reified T> Intent.getJsonExtra(key: String): T? = getStringExtra(key).fromJson<T>()

fun <T> Intent.getJsonExtra(key: String, typeToken: TypeToken<T>): T? = getStringExtra(key).fromJson(typeToken)

inline fun <reified T> Intent.jsonExtra(key: String): T? = getStringExtra(key).fromJson<T>()

inline fun <reified T> Intent.getParsedExtra(key: String): T? = getStringExtra(key).fromJson<T>()

inline fun <reified T> Intent.getExtra(key: String): T? = getStringExtra(key).fromJson<T>()

inline fun <reified T> Intent.extraObject(key: String): T? = getStringExtra(key).fromJson<T>()

inline fun <reified T> Intent.extraOrNull(key: String): T? = getStringExtra(key).fromJson<T>()

/** From the intent that started the activity. */
inline fun <reified T> Activity.extraOrNull(key: String): T? = intent?.extraOrNull<T>(key)

/** The item as the JSON text an "item" extra carries. */
fun itemToString(item: Any?): String = gson.toJson(item)

/** The value as JSON text. */
val Any.jsonStringOf: String
    get() = gson.toJson(this)

// org.json objects

/** The string under [name], or null when it is missing or JSON null. */
fun JSONObject.getStringOrNull(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null

fun JSONObject.getOptionalString(name: String): String? = getStringOrNull(name)

fun JSONObject.getJsonString(name: String): String? = getStringOrNull(name)

/** The string under [name], or "" when it is missing or JSON null. */
fun JSONObject.getString2(name: String): String = getStringOrNull(name) ?: ""

// org.json arrays

/** Some element equals [value], or has the same text. */
fun JSONArray.containsValue(value: Any?): Boolean {
    for (i in 0 until length()) {
        val element = opt(i)
        if (element == value || (value != null && element?.toString() == value.toString()))
            return true
    }
    return false
}

@JvmName("containsValueOf")
fun containsValue(array: JSONArray, value: Any?): Boolean = array.containsValue(value)

fun JSONArray.contains(value: Any?): Boolean = containsValue(value)

fun JSONArray.containsString(value: String?): Boolean = containsValue(value)

// Request bodies

val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

fun jsonRequestBody(json: String): RequestBody = json.toRequestBody(JSON_MEDIA_TYPE)

val String.jsonRequestBody: RequestBody
    get() = toRequestBody(JSON_MEDIA_TYPE)

// Numbers in text

fun String.intOrNull(): Int? = trim().toIntOrNull()

@JvmName("intOrNullOf")
fun intOrNull(text: String?): Int? = text?.intOrNull()

/** Accepts a comma as the decimal separator too. */
val String.doubleOrNull: Double?
    get() = trim().replace(',', '.').toDoubleOrNull()

/** The first whole number written in the text, e.g. 100 in "100 credits". */
fun firstInt(text: String?): Int? = text?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
