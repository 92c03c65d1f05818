/*
 * Gson adapter for the Licenseable interface. Reading tries Media first, then EditorElement, and
 * gives null when both throw. Writing serializes by the concrete class. registerWith must be
 * applied to the builder before the Gson instance is built for Licenseable fields to use it.
 */
package com.dorderio.app.model

import com.dorderio.core.util.logThrowable
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

object LicenseableDeserialization : JsonSerializer<Licenseable>, JsonDeserializer<Licenseable> {

    fun registerWith(gsonBuilder: GsonBuilder): GsonBuilder = gsonBuilder
        .registerTypeAdapter(Licenseable::class.java, this)

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Licenseable? {
        // A missing element or JSON null yields null without trying either type.
        if (json == null || json.isJsonNull)
            return null

        return try {
            // With a null context this gives null rather than throwing.
            context?.deserialize<Media>(json, Media::class.java)
        } catch (ignored: Throwable) {
            // Cancellation is rethrown so it is not treated as a failed parse.
            if (ignored is CancellationException) throw ignored
            logThrowable(2, ignored)

            try {
                context?.deserialize<EditorElement>(json, EditorElement::class.java)
            } catch (ignored: Throwable) {
                if (ignored is CancellationException) throw ignored
                logThrowable(5, ignored)

                null
            }
        }
    }

    override fun serialize(
        src: Licenseable?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonElement = when {
            src == null -> null
            // Passing the concrete class makes Gson use Media's own handling rather than this
            // adapter.
            src is Media -> context?.serialize(src, Media::class.java)
            src is EditorElement -> context?.serialize(src, EditorElement::class.java)
            else -> context?.serialize(src, typeOfSrc)
        }

        // A null source or a null context is written as JSON null.
        return jsonElement ?: JsonNull.INSTANCE
    }
}
