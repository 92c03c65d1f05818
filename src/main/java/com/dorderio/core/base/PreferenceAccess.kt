/*
 * Wraps SharedPreferences for the app. getDefault and its aliases all return getPreferences().
 * Each single-value writer opens its own editor and applies it, so consecutive writes are separate
 * apply calls; edit2(block) or several putAny calls on one editor batch them instead. Readers
 * supply fallbacks: "" for strings, an empty set for string sets, and false or 0 for flags and
 * numbers. Values of other types are stored and read as JSON through the shared gson instance.
 * Typed reads go through parseJsonValue, where absent text becomes "[]" for collection types and
 * null otherwise.
 */
package com.dorderio.core.base

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.Type

/**
 * The scope the preferences wrappers write to disk in.
 */
val currentScope: CoroutineScope
    get() = scope

/**
 * The app's default preferences, where settings and the signed-in account are kept.
 */
fun getDefault(): SharedPreferences = getPreferences()

fun prefs(): SharedPreferences = getDefault()

fun defaultPrefs(): SharedPreferences = getDefault()

fun preferences(): SharedPreferences = getDefault()

fun defaultPreferences(): SharedPreferences = getDefault()

fun default(): SharedPreferences = getDefault()

fun appPrefs(): SharedPreferences = getDefault()

fun userPrefs(): SharedPreferences = getDefault()

fun getDefaultPreferences(): SharedPreferences = getDefault()

fun getPreferencesOrDefault(): SharedPreferences = getDefault()

/**
 * The context is ignored, so the same default preferences come back for any context or for null.
 */
@Suppress("UNUSED_PARAMETER")
fun prefsOf(context: Context?): SharedPreferences = getDefault()

/**
 * Nothing is stored until the caller applies or commits the returned editor.
 */
fun editPrefs(): SharedPreferences.Editor = getDefault().edit()

fun prefsEditor(): SharedPreferences.Editor = getDefault().edit()

fun preferencesEditor(): SharedPreferences.Editor = getDefault().edit()

fun defaultPrefsEditor(): SharedPreferences.Editor = getDefault().edit()

fun SharedPreferences.edit2(): SharedPreferences.Editor = edit()

@JvmName("edit2Of")
fun edit2(preferences: SharedPreferences): SharedPreferences.Editor = preferences.edit()

/**
 * Runs [block] on an editor and applies it.
 */
fun SharedPreferences.edit2(block: SharedPreferences.Editor.() -> Unit) = edit().apply(block).apply()

// Writing; every write is applied at once.

/**
 * Stores [value] under [key] by its type: Boolean, Int, Long, Float, String and string sets as
 * such, anything else as JSON; null removes the key.
 */
fun SharedPreferences.Editor.putAny(key: String, value: Any?): SharedPreferences.Editor {
    // The cast to Set<String> holds because every element was checked to be a String first. An
    // empty set passes that check, because all is true for no elements, so it is stored as a
    // string set rather than as JSON.
    @Suppress("UNCHECKED_CAST")
    return when (value) {
        // A null value maps to remove, so storing null clears the key instead of writing text;
        // afterwards getString(key, null) gives null.
        null -> remove(key)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        is Set<*> -> if (value.all { it is String }) putStringSet(key, value as Set<String>) else putString(key, gson.toJson(value))
        else -> putString(key, gson.toJson(value))
    }
}

/**
 * Double is not among the primitive branches of putAny, so it goes through gson. For example, 2.5
 * is stored as the string "2.5", and getFloat on that key would not read it.
 */
fun SharedPreferences.putValue(key: String, value: Any?) = edit().putAny(key, value).apply()

@JvmName("putValueTo")
fun putValue(preferences: SharedPreferences, key: String, value: Any?) = preferences.putValue(key, value)

fun SharedPreferences.put(key: String, value: Any?) = putValue(key, value)

operator fun SharedPreferences.set(key: String, value: Any?) = putValue(key, value)

fun SharedPreferences.putPreference(key: String, value: Any?) = putValue(key, value)

fun SharedPreferences.setPref(key: String, value: Any?) = putValue(key, value)

/**
 * apply makes the value readable from these preferences at once, while the disk write happens
 * later in the background.
 */
fun SharedPreferences.putBoolean(key: String, value: Boolean) = edit().putBoolean(key, value).apply()

@JvmName("putBooleanTo")
fun putBoolean(preferences: SharedPreferences, key: String, value: Boolean) = preferences.putBoolean(key, value)

fun SharedPreferences.putBool(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.putBooleanPref(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.putBoolPref(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.setBoolean(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.writeBoolean(key: String, value: Boolean) = putBoolean(key, value)

/**
 * Sets the flag [key] to true.
 */
fun SharedPreferences.setFlag(key: String) = putBoolean(key, true)

fun SharedPreferences.putInt(key: String, value: Int) = edit().putInt(key, value).apply()

fun SharedPreferences.setInt(key: String, value: Int) = putInt(key, value)

@JvmName("writeIntTo")
fun writeInt(preferences: SharedPreferences, key: String, value: Int) = preferences.putInt(key, value)

fun SharedPreferences.putLong(key: String, value: Long) = edit().putLong(key, value).apply()

@JvmName("putLongTo")
fun putLong(preferences: SharedPreferences, key: String, value: Long) = preferences.putLong(key, value)

fun SharedPreferences.putLongPref(key: String, value: Long) = putLong(key, value)

fun SharedPreferences.setLong(key: String, value: Long) = putLong(key, value)

/**
 * Stores the current time in milliseconds under [key].
 */
fun SharedPreferences.putTimestamp(key: String) = putLong(key, System.currentTimeMillis())

/**
 * Stores [value] under [key]; null removes the key.
 */
fun SharedPreferences.putString(key: String, value: String?) = edit().putString(key, value).apply()

@JvmName("putStringTo")
fun putString(preferences: SharedPreferences, key: String, value: String?) = preferences.putString(key, value)

fun SharedPreferences.putStringPref(key: String, value: String?) = putString(key, value)

fun SharedPreferences.setString(key: String, value: String?) = putString(key, value)

fun SharedPreferences.storeString(key: String, value: String?) = putString(key, value)

fun SharedPreferences.writeString(key: String, value: String?) = putString(key, value)

/**
 * The preference key is the text of the string resource, looked up through getStringRes, not the
 * numeric resource id.
 */
fun SharedPreferences.putStringByRes(@StringRes key: Int, value: String?) = putString(getStringRes(key), value)

/**
 * An empty set is stored as such, and stringSet reads it back exactly as it reads an absent key.
 */
fun SharedPreferences.putStringSet(key: String, value: Set<String>) = edit().putStringSet(key, value).apply()

@JvmName("putStringSetTo")
fun putStringSet(preferences: SharedPreferences, key: String, value: Set<String>) = preferences.putStringSet(key, value)

fun SharedPreferences.putStringSetPref(key: String, value: Set<String>) = putStringSet(key, value)

fun SharedPreferences.setStringSet(key: String, value: Set<String>) = putStringSet(key, value)

@JvmName("setStringSetById")
fun SharedPreferences.setStringSet(@StringRes key: Int, value: Set<String>) = putStringSet(getStringRes(key), value)

/**
 * Removing a key that is not there changes nothing, but the editor is still applied.
 */
fun SharedPreferences.remove2(key: String) = edit().remove(key).apply()

@JvmName("remove2From")
fun remove2(preferences: SharedPreferences, key: String) = preferences.remove2(key)

fun SharedPreferences.removeKey(key: String) = remove2(key)

fun SharedPreferences.removePref(key: String) = remove2(key)

fun SharedPreferences.delete(key: String) = remove2(key)

fun removeValue(preferences: SharedPreferences, key: String) = preferences.remove2(key)

// Reading

fun SharedPreferences.getBool(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

fun SharedPreferences.getBooleanPref(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

fun SharedPreferences.boolPref(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

fun SharedPreferences.booleanPref(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

fun SharedPreferences.booleanValue(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

fun SharedPreferences.readBoolean(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

/**
 * Whether the flag [key] is set (true); false when absent.
 */
fun SharedPreferences.getFlag(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.isFlagSet(key: String): Boolean = getBoolean(key, false)

/**
 * Absent reads as false, and there is no parameter for another default.
 */
fun getBoolean2(preferences: SharedPreferences, key: String): Boolean = preferences.getBoolean(key, false)

fun SharedPreferences.getBooleanById(@StringRes key: Int, default: Boolean = false): Boolean = getBoolean(getStringRes(key), default)

fun SharedPreferences.intPref(key: String, default: Int = 0): Int = getInt(key, default)

fun SharedPreferences.readInt(key: String, default: Int = 0): Int = getInt(key, default)

/**
 * The default is fixed at 0, so a stored 0 and an absent key read the same.
 */
@JvmName("readIntFrom")
fun readInt(preferences: SharedPreferences, key: String): Int = preferences.getInt(key, 0)

fun SharedPreferences.getLongPref(key: String, default: Long = 0L): Long = getLong(key, default)

fun SharedPreferences.longPref(key: String, default: Long = 0L): Long = getLong(key, default)

/**
 * The string under [key], "" when absent.
 */
fun getString(preferences: SharedPreferences, key: String): String = preferences.getString(key, null) ?: ""

/**
 * These non-null string readers treat an absent key and a stored empty string alike: both read as
 * "". readString tells them apart.
 */
fun SharedPreferences.getStringPref(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.stringPref(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.stringValue(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.getPrefString(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.getStr(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.getStringValue(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.storedString(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.stringOrEmpty(key: String): String = getString(key, null) ?: ""

/**
 * The string under [key], null when absent.
 */
fun SharedPreferences.readString(key: String): String? = getString(key, null)

/**
 * The string under [key]; throws when there is none.
 */
fun SharedPreferences.requireString(key: String): String =
    getString(key, null) ?: throw IllegalStateException("No preference $key")

/**
 * default is used only when the key is absent; a stored empty string comes back as "".
 */
fun SharedPreferences.getStringByRes(@StringRes key: Int, default: String = ""): String = getString(getStringRes(key), null) ?: default

/**
 * An absent key reads as an empty set, so callers never see null.
 */
fun SharedPreferences.stringSet(key: String): Set<String> = getStringSet(key, null) ?: emptySet()

@JvmName("stringSetById")
fun SharedPreferences.stringSet(@StringRes key: Int): Set<String> = stringSet(getStringRes(key))

fun SharedPreferences.stringSetPref(key: String): Set<String> = stringSet(key)

fun SharedPreferences.readStringSet(key: String): Set<String> = stringSet(key)

// JSON values

/**
 * Parses [json] as [type]. With no JSON, a collection type reads as empty and anything else as
 * null.
 */
@PublishedApi
internal fun <T> parseJsonValue(json: String?, type: Type): T? {
    // TypeToken.get(type).rawType drops the type arguments, so List<String> is checked as List.
    // When no JSON is stored, such a collection type parses "[]" and yields an empty list. For any
    // other type the function returns null before gson is called.
    val text = json
        ?: if (Collection::class.java.isAssignableFrom(TypeToken.get(type).rawType)) "[]" else return null

    // Malformed text makes gson throw. The text "null" parses to null.
    return gson.fromJson<T>(text, type)
}

/**
 * The JSON value under [key] as [T], or [defaultJson] parsed when the key is absent.
 */
inline fun <reified T> SharedPreferences.getObject(key: String, defaultJson: String): T =
    getObject(key, object : TypeToken<T>() {}, defaultJson)

/**
 * An absent key parses defaultJson, with no special case for collections. When JSON is stored it
 * is parsed as is, and defaultJson is ignored.
 */
fun <T> SharedPreferences.getObject(key: String, type: TypeToken<T>, defaultJson: String): T =
    gson.fromJson(getString(key, null) ?: defaultJson, type.type)

/**
 * If nothing is stored and defaultJson is null, a collection T reads as empty and any other T as
 * null, passed through the cast to T.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> SharedPreferences.get(key: String, defaultJson: String? = null): T =
    parseJsonValue<T>(getString(key, null) ?: defaultJson, object : TypeToken<T>() {}.type) as T

/**
 * Reads only the stored JSON: an absent key gives an empty collection for collection types and
 * null for anything else.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> SharedPreferences.fromJson(key: String): T =
    parseJsonValue<T>(getString(key, null), object : TypeToken<T>() {}.type) as T

/**
 * This is the nullable form: absent reads as null, except for collection types, which read as
 * empty.
 */
inline fun <reified T> SharedPreferences.getJsonObject(key: String): T? =
    parseJsonValue<T>(getString(key, null), object : TypeToken<T>() {}.type)

/**
 * This JSON parsed as [T]; blank text reads as [fallbackJson]. Malformed JSON throws.
 */
inline fun <reified T> String.deserializeOrThrow(fallbackJson: String): T =
    gson.fromJson(ifBlank { fallbackJson }, object : TypeToken<T>() {}.type)
