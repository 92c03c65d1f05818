/*
 * Reads the "svg_data_for_page" string extra from an intent and parses it with Gson into a map
 * from Long to SvgData. If parsing fails with a JsonSyntaxException whose message mentions a
 * duplicate key, the exception is reported, and the text is parsed as a raw object, serialized
 * again and parsed once more. Other failures are passed to error and give null. Cancellation
 * exceptions are always rethrown. A missing extra or a failed parse yields an empty mutable map.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.SvgData
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException

val Intent.svgDataForPage: Map<Long, SvgData>
    get() {
        val tt = PageSvgDataMapTypeToken()

        val data = extras?.getString("svg_data_for_page")

        val svgData = if (data != null) {
            val type = tt.type
            try {
                gson.fromJson<Any>(data, type)
            } catch (e: CancellationException) {
                // Cancellation is rethrown first so the catch-all Throwable branch below does not
                // swallow it.
                throw e
            } catch (e: Throwable) {
                val message  = e.message

                if (e is JsonSyntaxException && message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)

                    // Re-serialize through a raw object so the duplicate keys are collapsed before parsing again
                    try {
                        gson.fromJson(data, RawObjectTypeToken())?.let { gson.fromJson<Any>(toJsonString(it), type) }
                    } catch (e1: CancellationException) {
                        throw e1
                    } catch (e1: Throwable) {
                        error(Exception("Extra $type cannot be deserialized from $data", e1))
                        null
                    }
                } else {
                    error(Exception("Extra $type cannot be deserialized from $data", e))
                    null
                }
            }
        } else null

        // The parse is untyped, so the cast happens here; null from any failure path or a missing
        // extra becomes an empty map.
        @Suppress("UNCHECKED_CAST")
        return svgData as Map<Long, SvgData>? ?: mutableMapOf()
    }
