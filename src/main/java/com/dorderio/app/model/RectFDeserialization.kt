/*
 * Converts android RectF values to and from Gson JSON objects with float fields left, top, right
 * and bottom, and registers itself for RectF on a GsonBuilder. Serialization writes a null rect as
 * JSON null. Deserialization reads null, JSON null or malformed input back as a null rect, so a
 * bad entry yields a null field instead of failing the enclosing parse.
 */
package com.dorderio.app.model

import android.graphics.RectF
import com.dorderio.core.util.logThrowable
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

object RectFDeserialization : JsonSerializer<RectF>, JsonDeserializer<RectF> {
    fun registerAdapter(gsonBuilder: GsonBuilder): GsonBuilder =
        gsonBuilder.registerTypeAdapter(RectF::class.java, this)

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): RectF? {
        return if (json == null || json.isJsonNull)
            null
        else {
            // A non-object element makes asJsonObject throw, and a missing key gives a null
            // primitive whose asFloat throws; both end in the catch below and yield null.
            try {
                val jo = json.asJsonObject
                if (jo != null)
                    RectF(
                        jo.getAsJsonPrimitive("left").asFloat,
                        jo.getAsJsonPrimitive("top").asFloat,
                        jo.getAsJsonPrimitive("right").asFloat,
                        jo.getAsJsonPrimitive("bottom").asFloat
                    )
                else
                    null
            } catch (t: Throwable) {
                // Cancellation is rethrown so a cancelled coroutine is not swallowed as a bad
                // rect.
                if (t is CancellationException) throw t

                logThrowable(5, t)
                null
            }
        }
    }

    override fun serialize(src: RectF?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return if (src == null)
            JsonNull.INSTANCE
        else
            JsonObject().apply {
                addProperty("left", src.left)
                addProperty("top", src.top)
                addProperty("right", src.right)
                addProperty("bottom", src.bottom)
            }
    }
}
