package com.dorderio.app.utilities

import com.dorderio.core.util.toJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody as bodyOf

/*
 * JSON request parameters and bodies, and walking JSON arrays of objects.
 */

private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

// New parameter objects

fun newJsonObject() = JSONObject()

fun jsonObject() = JSONObject()

fun jsonParams() = JSONObject()

fun requestJson() = JSONObject()

fun newRequestJson() = JSONObject()

fun newJsonRequest() = JSONObject()

// Request bodies, sent as application/json

fun jsonBody(json: String): RequestBody = json.bodyOf(jsonMediaType)

fun jsonBody(params: JSONObject): RequestBody = jsonBody(params.toString())

fun jsonRequestBody(params: JSONObject): RequestBody = jsonBody(params.toString())

fun jsonObjectRequestBody(params: JSONObject): RequestBody = jsonBody(params.toString())

fun jsonArrayRequestBody(params: JSONArray): RequestBody = jsonBody(params.toString())

fun requestBody(params: JSONObject): RequestBody = jsonBody(params.toString())

@JvmName("toJsonRequestBodyOf")
fun toJsonRequestBody(json: String): RequestBody = jsonBody(json)

fun JSONObject.toJsonRequestBody(): RequestBody = jsonBody(toString())

fun String.toJsonRequestBody(): RequestBody = jsonBody(this)

fun JSONObject.toRequestBody(): RequestBody = jsonBody(toString())

fun String.toRequestBody(): RequestBody = jsonBody(this)

fun JSONObject.toBody(): RequestBody = jsonBody(toString())

fun String.toBody(): RequestBody = jsonBody(this)

fun JSONObject.toJsonBody(): RequestBody = jsonBody(toString())

fun String.toJsonBody(): RequestBody = jsonBody(this)

fun JSONObject.toHttpParams(): RequestBody = jsonBody(toString())

fun RequestBody.toHttpParams(): RequestBody = this

fun JSONObject.toRequestParams(): RequestBody = jsonBody(toString())

/**
 * Any other value is sent as its Gson form.
 */
fun Any.toJsonBody(): RequestBody = jsonBody(toJson())

// Reading

fun jsonHasKey(json: JSONObject?, key: String): Boolean = json?.has(key) == true

/**
 * The strings of an array; other values are given in their string form.
 */
fun jsonArrayToStrings(array: JSONArray): List<String> = (0 until array.length()).map { array.optString(it) }

fun JSONArray.toStrings(): Sequence<String> = (0 until length()).asSequence().map { optString(it) }

fun JSONArray.toStringList(): List<String> = toStrings().toList()

/**
 * Maps each object of the array by its [key] field to its [value] field.
 */
fun jsonArrayToMap(array: JSONArray, key: String, value: String): Map<String, String> =
    LinkedHashMap<String, String>().apply {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            put(item.optString(key), item.optString(value))
        }
    }

/**
 * Adds what [transform] makes of each object of the array to [destination], skipping entries that
 * are not objects and null results. A null array adds nothing.
 */
inline fun <R : Any, C : MutableCollection<in R>> JSONArray?.mapObjectsTo(destination: C, transform: (JSONObject) -> R?): C {
    if (this != null)
        for (i in 0 until length()) {
            val item = optJSONObject(i) ?: continue
            transform(item)?.let { destination.add(it) }
        }
    return destination
}

inline fun <R : Any, C : MutableCollection<in R>> JSONArray?.mapObjectsNotNullTo(destination: C, transform: (JSONObject) -> R?): C =
    mapObjectsTo(destination, transform)

inline fun <R : Any, C : MutableCollection<in R>> JSONArray?.mapJsonArrayTo(destination: C, transform: (JSONObject) -> R?): C =
    mapObjectsTo(destination, transform)

@JvmName("mapJsonArrayToOf")
inline fun <R : Any, C : MutableCollection<in R>> mapJsonArrayTo(array: JSONArray?, destination: C, transform: (JSONObject) -> R?): C =
    array.mapObjectsTo(destination, transform)

inline fun <R : Any, C : MutableCollection<in R>> JSONArray?.mapJsonArray(destination: C, transform: (JSONObject) -> R?): C =
    mapObjectsTo(destination, transform)

inline fun <R : Any, C : MutableCollection<in R>> JSONArray?.mapNotNullTo(destination: C, transform: (JSONObject) -> R?): C =
    mapObjectsTo(destination, transform)
