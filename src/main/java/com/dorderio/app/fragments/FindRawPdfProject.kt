/*
 * Reads a JSON list of stored entries from the usage preferences on the IO dispatcher, loads a
 * Project for each, and returns the first one whose url equals the argument, or null. A nested
 * deserializer parses with the string-list type. When Gson reports a duplicate key, it reports
 * that and retries once through a generic object. Other failures go to the error helper and yield
 * null, which makes the lookup use an empty list. Coroutine cancellation is rethrown at every
 * catch.
 */
package com.dorderio.app.fragments

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the project of a previously processed PDF whose URL matches [url].
 */
internal suspend fun ConvertFiles.getRawPdf(url: String): Project? = withContext(Dispatchers.IO) {
    val sp = usagePreferences

    val previouslyProcessedPdfsType: Type = RawPdfStringListTypeToken().type
    // An absent key falls back to an empty JSON array, so the non-null assertion holds for a
    // missing entry.
    val previouslyProcessedPdfsJson = sp.getString("prefsKeyPdfUrls", "[]")!!

    fun Type.deserialize(json: String, objectToken: TypeToken<Any?>): List<String>? =
        try {
            gson.fromJson<List<String>?>(json, this)
        } catch (e: Throwable) {
            // Catching Throwable would otherwise swallow cancellation of the surrounding
            // coroutine.
            if (e is CancellationException)
                throw e

            // Only a JsonSyntaxException whose message mentions a duplicate key is retried; every
            // other failure takes the else branch.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)

                try {
                    // Parse as a generic object first, then convert it back to JSON and retry with the target type
                    val jsonObject = gson.fromJson(json, objectToken)
                    // The generic value is written back to JSON and parsed again with the list
                    // type; a null generic result yields null.
                    jsonObject?.let { gson.fromJson<List<String>?>(it.toJsonString(), this) }
                } catch (e2: Throwable) {
                    if (e2 is CancellationException)
                        throw e2

                    // A failed retry is treated like any other failure, so the caller falls back.
                    error(Exception("$this cannot be deserialized from $json", e2))
                    null
                }
            } else {
                error(Exception("$this cannot be deserialized from $json", e))
                null
            }
        }

    // Fall back to an empty list if the stored one can't be read
    val previouslyProcessedPdfs = previouslyProcessedPdfsType.deserialize(previouslyProcessedPdfsJson, RawPdfObjectTypeTokenA())
        ?: previouslyProcessedPdfsType.deserialize("[]", RawPdfObjectTypeTokenB())!!

    // The sequence is lazy, so projects load only until the first match: with three entries and a
    // match at the second, the third is never loaded.
    previouslyProcessedPdfs.asSequence().map { Project.loadProject(it, sp) }.firstOrNull { it.url == url }
}
