/*
 * Loads country data from three JSON assets and builds display names for it. loadCountries reads
 * countries.json with org.json and turns each object into a Country through parseCountry. It keeps
 * the list in a companion cache that later calls return directly. loadCountryCenterLocations and
 * loadCountryStates read their assets with Gson through parseWithDuplicateFallback, which retries
 * once with duplicate keys removed, and their results are not cached. Every loader rethrows
 * cancellation, passes other failures to the optional onError callback and then returns null.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.util.asCountryCode
import com.dorderio.core.util.error
import com.dorderio.core.util.logException
import com.dorderio.core.util.readText
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.warn
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gson fills these fields by their serialized names for the center-location asset, while
 * parseCountry sets only code, name and currencyCode and leaves both coordinates at 0.0.
 */
class Country(
        @SerializedName("code") val code: String,
        @SerializedName("name") val name: String = "",
        @SerializedName("currency_code") val currencyCode: String? = null,
        @SerializedName("lat") val latitude: Double = 0.0,
        @SerializedName("lon") val longitude: Double = 0.0
) {
    /** [name] under the name the forms use. */
    val countryName: String get() = name

    /** [code] under the name the forms use. */
    val countryCode: String get() = code

    companion object {
        /**
         * Only a successful loadCountries sets this; it stays null until then, and getCountries
         * reads it without loading.
         */
        private var cachedCountries: List<Country>? = null

        fun getCountries(): List<Country>? = cachedCountries

        /**
         * Gives the country name in the default display locale; when Locale has no name,
         * displayCountry returns the code itself, which parseCountry checks for.
         */
        val String.countryName: String
            get() = if (this == "AP")
                "Asia/Pacific Region"
            else
                Locale("", asCountryCode()).displayCountry

        fun getDisplayName(countryCode: String): String = countryCode.countryName

        private fun parseCountry(list: List<Country>, it: JSONObject): Country {
            // Takes the first key of the object as the country code, so each object must list that
            // key first; its value is the name used when Locale knows none.
            val isoCode = it.names()!!.getString(0)
            var countryName = if (isoCode != "O1")
                isoCode.countryName
            else {
                getStringRes(R.string.other)
            }
            if (countryName == isoCode)
                countryName = it.getString(isoCode)
            // A suffix code adds the name of another country, taken from Locale or else from a
            // country parsed earlier in the same array.
            val suffixCode = it.stringOrNull("suffix_code")
            if (suffixCode != null) {
                var suffixName = suffixCode.countryName
                if (suffixName == suffixCode) {
                    // Fall back to the name of an already parsed country
                    list.firstOrNull { it.code == suffixCode }?.let {
                        suffixName = it.name
                    }
                }
                val locale = appLocale()
                val systemLocale = Locale.getDefault()
                val isChinese = locale.language == Locale.CHINESE.language || systemLocale.language == Locale.CHINESE.language
                val isTraditional = locale == Locale.TRADITIONAL_CHINESE || systemLocale == Locale.TRADITIONAL_CHINESE
                val isChina = locale.country == Locale.CHINA.country || systemLocale.country == Locale.CHINA.country
                // The order depends on the app and system locales. For suffix CN, Traditional
                // Chinese or Chinese outside China puts the name before the suffix, and other
                // Chinese puts the suffix first. Any other locale or suffix joins the suffix name
                // through the syntax_enumeration string.
                countryName = when {
                    suffixCode == "CN" && (isTraditional || isChinese && !isChina) ->
                        countryName + suffixName
                    suffixCode == "CN" && isChinese ->
                        suffixName + countryName
                    else ->
                        countryName + getStringWithArgs(R.string.syntax_enumeration, suffixName)
                }
            }
            // The c field becomes currencyCode.
            return Country(isoCode, countryName, it.stringOrNull("c"))
        }

        fun loadCountries(context: Context?, onError: ((t: Throwable?) -> Unit)? = null): List<Country>? {
            // A cached list is returned even when context is null.
            cachedCountries?.let { return it }
            val result: Result<List<Country>?> = try {
                // A null context yields a success holding null, so onError is not called and
                // nothing is cached.
                Result.success(context?.assets?.open("countries.json")?.let { stream ->
                    val array = JSONArray(stream.readText())
                    val countries = ArrayList<Country>()
                    // Passing the list being filled lets parseCountry resolve suffix codes against
                    // the entries before it.
                    array.mapObjectsTo(countries) { parseCountry(countries, it) }
                    cachedCountries = countries
                    countries
                })
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of becoming a failure result.
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                Result.failure(e)
            }
            // On failure, onError receives the throwable and the method returns null.
            return result.onFailure { onError?.invoke(it) }.getOrNull()
        }

        fun loadCountryCenterLocations(context: Context?, onError: ((t: Throwable?) -> Unit)? = null): List<Country>? {
            val result: Result<List<Country>?> = try {
                Result.success(context?.assets?.open("country_center_locations.json")?.let { stream ->
                    val json = stream.readText()
                    val type = object : TypeToken<List<Country>>() {}.type
                    // A null parse, already logged by the helper, calls onError with null; the
                    // outer catch handles only asset and read errors.
                    parseWithDuplicateFallback<List<Country>>(json, type, object : TypeToken<Any>() {}) ?: run {
                        onError?.invoke(null)
                        null
                    }
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            return result.onFailure { onError?.invoke(it) }.getOrNull()
        }

        /**
         * Works like loadCountryCenterLocations, typed as a map of string maps, and is not cached
         * either.
         */
        fun loadCountryStates(context: Context?, onError: ((t: Throwable?) -> Unit)? = null): Map<String, Map<String, String>>? {
            val result: Result<Map<String, Map<String, String>>?> = try {
                Result.success(context?.assets?.open("country_states.json")?.let { stream ->
                    val json = stream.readText()
                    val type = object : TypeToken<Map<String, Map<String, String>>>() {}.type
                    parseWithDuplicateFallback<Map<String, Map<String, String>>>(json, type, object : TypeToken<Any>() {}) ?: run {
                        onError?.invoke(null)
                        null
                    }
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            return result.onFailure { onError?.invoke(it) }.getOrNull()
        }

        /**
         * Parses JSON with fallback: tries normal parse first, then removes duplicate keys if needed.
         */
        private inline fun <reified T> parseWithDuplicateFallback(
                json: String,
                type: Type,
                duplicateKeyToken: TypeToken<Any>
        ): T? {
            // Try parsing normally first
            return try {
                gson.fromJson<T>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // If it fails with duplicate key error, clean and retry
                if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                    warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))
                    try {
                        // The retry reads the JSON into an untyped value, writes it back with
                        // toJson and parses that text into the requested type, relying on the
                        // untyped read to keep one value per key.
                        gson.fromJson(json, duplicateKeyToken)?.let { parsedMap ->
                            val cleanedJson = parsedMap.toJson()
                            gson.fromJson<T>(cleanedJson, type)
                        }
                    } catch (e2: CancellationException) {
                        throw e2
                    } catch (e2: Throwable) {
                        // Each failure path logs the type with the whole JSON text and returns
                        // null instead of throwing.
                        error(Exception("$type cannot be deserialized from $json", e2))
                        null
                    }
                } else {
                    // Other parsing error
                    error(Exception("$type cannot be deserialized from $json", e))
                    null
                }
            }
        }
    }
}
