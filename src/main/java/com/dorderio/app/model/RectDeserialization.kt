/*
 * Converts an android Rect to and from a JSON object with integer "left", "top", "right" and
 * "bottom" fields. registerWith adds this object to a GsonBuilder as the adapter for Rect.
 * Deserializing gives null for an absent or JSON-null element, and also for any malformed element,
 * which is logged rather than thrown. Serializing a null Rect writes JSON null.
 */
package com.dorderio.app.model

import android.graphics.Rect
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

/**
 * Gson (de)serializer for [Rect] that only reads and writes left, top, right and bottom.
 */
object RectDeserialization : JsonSerializer<Rect?>, JsonDeserializer<Rect?> {

    fun registerWith(gsonBuilder: GsonBuilder): GsonBuilder =
        gsonBuilder.registerTypeAdapter(Rect::class.java, this)

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?) =
        if (json == null || json.isJsonNull)
            null
        else {
            try {
                // asJsonObject throws for arrays and primitives, and a missing key makes
                // getAsJsonPrimitive return null so that .asInt throws; the catch below handles
                // both.
                json.asJsonObject?.run {
                    Rect(
                        getAsJsonPrimitive("left").asInt,
                        getAsJsonPrimitive("top").asInt,
                        getAsJsonPrimitive("right").asInt,
                        getAsJsonPrimitive("bottom").asInt
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the catch-all below does not swallow coroutine
                // cancellation.
                throw e
            } catch (e: Throwable) {
                logThrowable(5, e)

                // For example, {"left":1,"top":2} has no "right", so it yields null rather than a
                // partial Rect.
                null
            }
        }

    override fun serialize(src: Rect?, typeOfSrc: Type?, context: JsonSerializationContext?) =
        if (src == null)
            JsonNull.INSTANCE
        else {
            // For example, Rect(1, 2, 3, 4) becomes {"left":1,"top":2,"right":3,"bottom":4}, which
            // deserialize reads back unchanged.
            JsonObject().apply {
                addProperty("left", src.left)
                addProperty("top", src.top)
                addProperty("right", src.right)
                addProperty("bottom", src.bottom)
            }
        }
}
