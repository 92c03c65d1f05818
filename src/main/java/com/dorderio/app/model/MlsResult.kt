/*
 * Wraps one search hit's JSON object and derives an id, a summary, an enumeration and a list of
 * image URL pairs from it. The summary and enumeration come from the shared key lists, and the
 * images come from the "combinedFeedImages" array. That array is parsed in the images initializer
 * and then removed from the held object, so getJson and getJoKeys return the object without it.
 * withJson puts the images back when it copies. Equality, hash and text all go by the held
 * object's JSON string.
 */
package com.dorderio.app.model

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.utilities.forceHttpsIfClearTextNotPermitted
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.stripHttpScheme
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class MlsResult(joKeys: JSONObject) {

    companion object {
        /**
         * Shared by all instances and read only while an instance is built, so these lists must be
         * set before results are created; changing them later doesn't update existing results.
         */
        var summaryKeys = listOf<String>()

        var enumerationKeys = listOf<String>()
    }

    private val json = joKeys
    val listKey = joKeys.optStringOrNull("_source.list_key")
    /**
     * Falls back to "_index", then to the whole JSON text, so a hit without either key still gets
     * an id.
     */
    val id = joKeys.optStringOrNull("_id") ?: joKeys.optStringOrNull("_index") ?: joKeys.toString()
    val summary =
        summaryKeys.mapNotNull { joKeys.optStringOrNull(it) }.joinToString(separator = " ")
    val enumeration =
        enumerationKeys.mapNotNull { joKeys.optStringOrNull(it) }
            .joinToString(separator = getStringWithArgs(R.string.syntax_enumeration, ""))
    val images: List<ImageUrls> = joKeys.optJSONArray("combinedFeedImages")?.toString()?.let { json ->
        val type = object : TypeToken<List<ImageUrls>>() {}.type
        try {
            gson.fromJson<List<ImageUrls>>(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On a duplicate-key failure the array is parsed once as a generic value, written back
            // to JSON and parsed again; if that also fails, or any other error occurs, the error
            // is logged and images ends up empty.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    gson.fromJson(json, object : TypeToken<Any>() {})?.let { jsonWithoutDuplicates ->
                        gson.fromJson<List<ImageUrls>>(jsonWithoutDuplicates.toJson(), type)
                    }
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    error(Exception("$type cannot be deserialized from $json", e1))
                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $json", e))
                null
            }
        }
    }
        .orEmpty()
        .onEach {
            // Rewrites each thumbnail and full URL in place on the parsed objects.
            it.setThumbnail(it.getThumbnail()?.fixHttpsIfClearTextNotPermitted())
            it.setFull(it.getFull()?.fixHttpsIfClearTextNotPermitted())
        }

    init {
        // Runs after the images initializer because initializers run in order. The held object is
        // the caller's instance, so the caller's object loses the array too.
        json.remove("combinedFeedImages")
    }

    fun String.fixHttpsIfClearTextNotPermitted() =
        // Images from this host keep their scheme
        if (stripHttpScheme().startsWith("listing-photos.cdn.example")) this else forceHttpsIfClearTextNotPermitted(this)

    class ImageUrls {
        @SerializedName("thumbnail")
        private var thumbnail: String? = null

        @SerializedName("full")
        private var full: String? = null

        fun getThumbnail() = thumbnail

        fun getFull() = full

        fun setThumbnail(v: String?) {
            thumbnail = v
        }

        fun setFull(v: String?) {
            full = v
        }
    }

    fun getJson(): JSONObject {
        return json
    }

    fun getJoKeys(): JSONObject {
        return json
    }

    fun withJson(joKeys: JSONObject = json): MlsResult {
        // With the default argument and parsed images, the images are serialized into a copy of
        // the JSON so the new instance can parse them again; any other object is used as given.
        if (joKeys === json && images.isNotEmpty()) {
            return MlsResult(JSONObject(json.toString()).put("combinedFeedImages", JSONArray(gson.toJson(images))))
        }
        return MlsResult(joKeys)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MlsResult) return false

        val jsonObject = this.json
        // Compares JSON text, so the same keys in another order count as different, and the
        // removed images aren't compared.
        return jsonObject.toString() == other.json.toString()
    }

    override fun hashCode(): Int {
        return json.toString().hashCode()
    }

    override fun toString(): String {
        return "MlsResult(joKeys=" + this.json + ")"
    }
}
