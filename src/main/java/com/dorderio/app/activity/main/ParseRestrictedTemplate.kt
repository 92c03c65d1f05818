/*
 * Turns an API result's JSON object into a RestrictedTemplate, or null when there is no result or
 * parsing fails. A first Gson pass is tried. On a duplicate-key syntax error, the text is reparsed
 * with ObjectTypeToken's type, serialized again and parsed with fallbackGson. Both catch chains
 * rethrow CancellationException first, so coroutine cancellation is never swallowed as a parse
 * failure.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.network.ApiResult
import com.dorderio.core.base.fallbackGson
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun parseRestrictedTemplate(response: ApiResult<JSONObject>) =
    response.result?.let { json ->
        val jsonString = json.toString()

        try {
            gson.fromJson<RestrictedTemplate>(jsonString, ModelTypeToken().type)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            // Only a syntax error whose message mentions a duplicate key takes the retry path; any
            // other failure is reported through error and yields null.
            if (ex is JsonSyntaxException && ex.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", ex)

                try {
                    // If the generic parse returns null, the let is skipped and the whole call
                    // returns null.
                    gson.fromJson<Any?>(jsonString, ObjectTypeToken().type)?.let { o ->
                        fallbackGson.fromJson<RestrictedTemplate>(toJson(o), ModelTypeToken().type)
                    }
                } catch (ex2: CancellationException) {
                    throw ex2
                } catch (ex2: Throwable) {
                    error(Exception("${ModelTypeToken().type} cannot be deserialized from $jsonString", ex2))
                    null
                }
            } else {
                error(Exception("${ModelTypeToken().type} cannot be deserialized from $jsonString", ex))
                null
            }
        }
    }
