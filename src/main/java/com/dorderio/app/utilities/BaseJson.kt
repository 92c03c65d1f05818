package com.dorderio.app.utilities

import android.util.Base64
import java.io.File
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON building blocks of requests and of the stored lists.
 */

fun emptyJsonObject(): JSONObject = JSONObject()

fun createJsonObject(): JSONObject = JSONObject()

/** Body of a request that the caller fills in. */
fun baseJsonObject(): JSONObject = JSONObject()

fun baseRequestJson(): JSONObject = JSONObject()

fun defaultJson(): JSONObject = JSONObject()

fun defaultParams(): JSONObject = JSONObject()

fun JSONObject.asJsonBody(): RequestBody = jsonBody(this)

/** The objects of the array that pass [predicate]; entries that are not objects are skipped. */
inline fun JSONArray.filterObjects(predicate: (JSONObject) -> Boolean): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }.filter(predicate)

/** Adds [transform] of every object of the array to [destination] and returns it. */
inline fun <T, C : MutableCollection<in T>> JSONArray.forEachJsonObject(destination: C, transform: (JSONObject) -> T): C {
    for (i in 0 until length())
        optJSONObject(i)?.let { destination.add(transform(it)) }
    return destination
}

/** Adds the objects of the array, converted by [transform], to [list]. */
inline fun <T> JSONArray.addJsonItems(list: MutableList<T>, transform: (JSONObject) -> T) {
    forEachJsonObject(list, transform)
}

/** Adds what [transform] makes of each object of the array to [list]; null results are left out. */
inline fun <T : Any> JSONArray.fillFromJson(list: MutableList<T>, transform: (JSONObject) -> T?) {
    for (i in 0 until length())
        optJSONObject(i)?.let(transform)?.let { list.add(it) }
}

inline fun <T : Any> fillFromJsonArray(array: JSONArray, list: MutableList<T>, transform: (JSONObject) -> T?) =
    array.fillFromJson(list, transform)

/**
 * The [valueKey] strings of the array's objects grouped by their [typeKey], e.g. the user's
 * details [{type: "first_name", content: "Ann"}] as {first_name: [Ann]}.
 */
fun JSONArray.groupStrings(typeKey: String, valueKey: String): Map<String, List<String>> {
    val groups = LinkedHashMap<String, MutableList<String>>()
    for (i in 0 until length()) {
        val item = optJSONObject(i) ?: continue
        val type = item.optString(typeKey).takeIf { it.isNotEmpty() } ?: continue
        groups.getOrPut(type) { mutableListOf() } += item.optString(valueKey)
    }
    return groups
}

/** The file's content in Base64, as images are sent inside JSON. */
fun File.encodeBase64(): String = Base64.encodeToString(readBytes(), Base64.NO_WRAP)

/** A list of strings stored under this key in the account preferences (a JSON array); empty when none is stored. */
fun String.getStringList(): MutableList<String> {
    val json = userPreferences().getString("prefsKeyStringList_$this", null) ?: return mutableListOf()
    return try {
        JSONArray(json).let { array -> MutableList(array.length()) { array.optString(it) } }
    } catch (e: org.json.JSONException) {
        mutableListOf()
    }
}

/** Body of a sign-in request, which the caller fills with the credentials. */
fun newLoginJson(): JSONObject = baseRequestJson()
