/*
 * Loads the editor's creation config, either from a copy cached in shared preferences or from the
 * network, and keeps its standard size groups, size limits and per-unit print sizes in memory.
 * fetchStandardSizes picks the source and hands the JSON to applyCreationConfig, which replaces
 * the groups and limits, passes on the activity maximum and stores the raw print sizes array.
 * loadPrintSizes then parses that array lazily into the per-unit map. Lists are swapped as whole
 * objects rather than edited in place, and the groups and limits stay empty until a fetch
 * succeeds.
 */
package com.dorderio.app.model

import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiService
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.LegacySuccessChangedCallback
import com.dorderio.app.network.ApiTypes.typesWithoutTypeToken
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.putString
import com.dorderio.core.base.toResourceId
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.normalizedTitle
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.verbose
import com.dorderio.core.util.withContextSafely
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton class SizeRepository @Inject constructor(

    @Named("GeneralSharedPreferences")
    private val prefs: SharedPreferences,

    private val api: ApiService

) {
    internal var standardGroups: MutableList<SizeGroup> = mutableListOf()
    internal var limits: List<SizeRange> = mutableListOf()
    private var printSizesByUnit = mutableMapOf<String, MutableList<Size>>()

    fun getStandardGroups(): List<SizeGroup> = standardGroups
    fun getLimits(): List<SizeRange> = limits

    /**
     * True only once groups, limits and the in-memory print sizes are all present; since
     * applyCreationConfig clears the print sizes map, this stays false after a fetch until
     * loadPrintSizes has run.
     */
    fun isLoaded(): Boolean = standardGroups.isNotEmpty() && printSizesByUnit.isNotEmpty() && limits.isNotEmpty()
    fun isPrintSizesEmpty(): Boolean = printSizesByUnit.isEmpty()
    fun isStandardGroupsEmpty(): Boolean = standardGroups.isEmpty()
    fun isIncomplete(): Boolean = standardGroups.isEmpty() || limits.isEmpty()
    fun isLimitsEmpty(): Boolean = limits.isEmpty()

    /** The print sizes of every unit, in stored order. */
    val sizes: List<Size> get() = loadPrintSizes().values.flatten()

    /** The print sizes by unit. */
    val printSizes: Map<String, List<Size>> get() = loadPrintSizes()

    /** The standard size groups of the creation config. */
    val sizeGroups: List<SizeGroup> get() = standardGroups

    /** The groups the standard sizes are listed in. */
    val categories: List<SizeGroup> get() = standardGroups

    /** Loads the creation config, as [fetchStandardSizes] does. */
    suspend fun fetchSizes(): LegacySuccessChangedCallback = fetchStandardSizes()

    /**
     * Parses the stored print sizes only when the in-memory map is empty, so later calls return
     * the cached map; when the stored array is empty, every call parses it again. Sizes keep their
     * stored order within each unit, and units keep the order of first appearance.
     */
    fun loadPrintSizes(): Map<String, List<Size>> {
        if (printSizesByUnit.isEmpty()) {
            val array = JSONArray(prefs.getString("prefsKeyPrintSizes", "[]"))
            val sizesByUnit = mutableMapOf<String, MutableList<Size>>()

            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.forEach { jo ->
                val unit = jo.getString("unit")
                val size = Size(
                    jo.getDouble("width"),
                    jo.getDouble("height")
                )
                // add returns a non-null Boolean, so put runs only for a new unit: entries cm, in,
                // cm give cm with two sizes and in with one.
                sizesByUnit[unit]?.add(size) ?: sizesByUnit.put(unit, mutableListOf(size))
            }

            printSizesByUnit = sizesByUnit
        }

        return printSizesByUnit
    }

    /**
     * Returns success when the config was applied from cache or network; when withContextSafely
     * yields null the result is LegacySuccessChangedCallback(false, false).
     */
    suspend fun fetchStandardSizes(): LegacySuccessChangedCallback {
        return withContextSafely(backgroundDispatcher()) {
            // A failure reading or applying the cached config is logged and falls through to the
            // network request, as does an empty cached string or one older than
            // AppConfig.dayMillis.
            try {
                // Reuse the cached config while it is recent enough
                if (System.currentTimeMillis() - prefs.getLong("prefsKeyLastCreationConfigUpdate") <= AppConfig.dayMillis) {
                    val json = prefs.getString("prefsKeyCreationConfig")

                    if (json.isNotEmpty()) {
                        applyCreationConfig(JSONObject(json))
                        return@withContextSafely LegacySuccessChangedCallback(true)
                    }
                }
            } catch (ex: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of going on to the
                // network.
                if (ex is CancellationException) throw ex

                logThrowable(6, ex)
            }

            val it = api.sendRequest(
                JSONObject::class,
                // Types parsed directly by the API need no TypeToken
                if (typesWithoutTypeToken().contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
                "config/creation_config.json",
                null,
                "https://static.editor.example/assets/",
                true,
                MethodType.GET,
                false,
                false,
                false,
                false,
                null,
                null,
                null
            )

            verbose("editor singleton it.status: " + it.status)
            verbose("it.result: " + it.result)

            it.result?.let { json ->
                applyCreationConfig(json)
            }

            // The config is stored only after applyCreationConfig returns, so a response that
            // throws while being applied is not cached; the new timestamp restarts the reuse
            // window.
            if (it.result != null)
                prefs.edit().run {
                    putString("prefsKeyCreationConfig", it.result.toString())
                    putLong("prefsKeyLastCreationConfigUpdate", System.currentTimeMillis())
                    apply()
                }

            LegacySuccessChangedCallback(it.result != null)
        } ?: LegacySuccessChangedCallback(false, false)
    }

    private fun applyCreationConfig(json: JSONObject) {
        json.getJSONObject("standard_sizes").let { jo ->
            val keys = jo.keys()
            // Groups are replaced wholesale; if a later key fails to parse, the current list is
            // kept, as readers on the main thread may be going through it.
            val groups = mutableListOf<SizeGroup>()

            keys.forEach { key ->
                val group = key
                val groupFormats = ArrayList<PageFormat>()
                // Each object of the key's array becomes one PageFormat through getSizeInfo.
                jo.getJSONArray(key).mapObjectsTo(groupFormats) { jo ->
                    jo.getSizeInfo()
                }

                val applyName = key //Simply use section name as is
                val groupName = applyName.normalizedTitle

                // The string resource name joins the prefix with the raw key, so key a4 gives
                // formatstandardgroupa4.
                val ssFormatStringId = ("formatstandardgroup" + group).toResourceId("string")
                groups.add(SizeGroup(group, groupName, ssFormatStringId, groupFormats))
            }

            standardGroups = groups
        }

        // A missing or non-positive value is reported through error, and setMaxActivities is not
        // called.
        json.optInt("max_number_of_grid_photos").let { maxActivities ->
            if (maxActivities > 0)
                Dorderio.setMaxActivities(maxActivities)
            else
                error(Exception("No max_number_of_grid_photos in json"))
        }

        // An empty limits object has null names, which leaves the previous limits as they were;
        // otherwise each role key becomes one SizeRange from its four bounds.
        json.getJSONObject("limits").let { jo ->
            jo.names()?.let { keys ->
                limits = (0 until keys.length()).map {
                    keys.getString(it).let { role ->
                        val roleJo = jo.getJSONObject(role)
                        SizeRange(
                            role,
                            roleJo.getDouble("min_width"),
                            roleJo.getDouble("max_width"),
                            roleJo.getDouble("min_height"),
                            roleJo.getDouble("max_height")
                        )
                    }
                }
            }
        }

        // The raw JSON of the print sizes is stored and the parsed ones dropped in memory, so the
        // next loadPrintSizes rebuilds them from the new config; a new map, as readers on the main
        // thread may be going through the old one.
        prefs.putString("prefsKeyPrintSizes", json.getJSONArray("print_sizes").toString())
        printSizesByUnit = mutableMapOf()
    }

    private fun JSONObject.getSizeInfo(): PageFormat {
        // format, width, height and unit are required; name falls back to the normalized format,
        // and in_custom to false when absent.
        val format = getString("format")

        return PageFormat(
            format,
            optString("name", format.normalizedTitle),
            ("formatstandardtype" + format).toResourceId("string"),
            Size(getDouble("width"), getDouble("height")),
            getString("unit"),
            optBoolean("in_custom"),
            optStringOrNull("string_id")
        )
    }
}
