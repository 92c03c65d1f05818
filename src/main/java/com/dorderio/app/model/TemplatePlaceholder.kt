/*
 * Holds one template slot's settings and its current value, which is either a plain URL or a JSON
 * object describing media. parseMedia reads JSON values with Gson and, when Gson reports a
 * duplicate key, retries once through an untyped round trip. resizeImage posts image URLs that are
 * not exempt to a resize endpoint. When the response has an "original" URL, value becomes that
 * copy and extra its mobile variant. clear resets the mutable state.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.AppConfig
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.baseJsonObject
import com.dorderio.app.utilities.doNotAppendCredentials
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.toRequestParams
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.withMobileSegment
import com.dorderio.core.base.gson
import com.dorderio.core.util.jsonStringOf
import com.dorderio.core.util.lifecycleScopeOf
import com.dorderio.core.util.logException
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.optStringOrNull
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Only constructor properties take part in equals, hashCode and copy, so isEdited is ignored by
 * equality and reset by copy().
 */
data class TemplatePlaceholder(
    val config: TemplatePlaceholderConfig,
    var value: String? = null,
    var extra: String? = null,
    var pendingResize: Boolean = false,
    var originalSize: Size? = null
) {
    /** Whether the user changed [value] by hand since the placeholders were last filled. */
    var isEdited: Boolean = false

    /**
     * Only the first character is checked, so a value like "{abc" counts as media and then fails
     * to parse in parseMedia.
     */
    val isJsonMedia get() = value?.startsWith('{') == true

    /**
     * Can both return null if [value] is not media JSON data or fails to parse and log an error
     */
    fun parseMedia(): Media? {
        if (!isJsonMedia)
            return null

        val value = value ?: return null

        val type: Type = object : TypeToken<Media>() {}.type
        return try {
            gson.fromJson<Media>(value, type)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                com.dorderio.app.ExceptionReportUtils.reportException(
                    "Duplicate JSON key, falling back to remove duplicates and retry", error)
                try {
                    // Reads the text as an untyped object, turns it back into a JSON string and
                    // parses that as Media; if the untyped read gives null, the method returns
                    // null without logging.
                    val o = gson.fromJson(value, object : TypeToken<Any>() {})
                    if (o != null) {
                        val s = o.jsonStringOf
                        return gson.fromJson<Media>(s, type)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (retryError: Throwable) {
                    logException(Exception("$type cannot be deserialized from $value", retryError))
                }
            }
            else {
                logException(Exception("$type cannot be deserialized from $value", error))
            }

            null
        }
    }

    /**
     * Leaves config and isEdited untouched.
     */
    fun clear() {
        pendingResize = false
        value = null
        extra = null
        originalSize = null
    }

    fun resizeImage(context: Context, justCreated: MutableSet<String>? = null, callback: ((Boolean, ApiResult<JSONObject>?) -> Unit)? = null) {
        val src = value
        val companyId = userCompanyId

        if (src == null || when (config.assetType) {
                TemplateAssetType.IMAGE, TemplateAssetType.LOGO, TemplateAssetType.ICON -> src.endsWith(".svg", true) || src.startsWith("https://s3") && src.contains("/company/$companyId/") || src.contains("photodexia.com/", true)
                else -> true
            }
        )
            callback?.invoke(true, null)
        else {
            // Stays true if the response carries no "original" URL.
            pendingResize = true

            val jsonPayload = baseJsonObject()
                .put("company_id", companyId)
                .put("src", src)

            // Nothing is launched when the context has no lifecycle scope
            com.dorderio.app.network.FirestarterK<JSONObject>(
                scope = lifecycleScopeOf(context),
                endpoint = "business/image/resize",
                params = jsonPayload.toRequestParams(),
                env = AppConfig.businessApiUrl,
                doNotAppendCredentials = doNotAppendCredentials,
                method = MethodType.POST
            ) { result ->
                val copy = result.result?.optStringOrNull("original")
                (if (copy != null) 4 else 5).logMessage("Media resize triggered for url: $src\n" +
                        "Resize request ${
                            if (result.status == 201)
                                "succeeded with URL ${copy?.hideUrl()}"
                            else
                                "failed"
                        }")

                // Success depends on the presence of "original", not on status 201, which only
                // changes the log text.
                if (copy != null) {
                    value = copy
                    // The mobile-segment variant is stored in extra and also added to justCreated
                    // when that set is given.
                    val copyStringWithId = copy.withMobileSegment("/mobile/")
                    justCreated?.add(copyStringWithId)
                    extra = copyStringWithId
                    pendingResize = false
                }

                // On failure the callback gets false along with the raw result.
                callback?.invoke(copy != null, result)
            }
        }
    }
}
