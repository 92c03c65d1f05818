/*
 * Converts java.util.Date to and from Gson JSON strings shaped yyyy-MM-dd HH:mm:ss, always in UTC.
 * registerWith installs this one object as the Date adapter and returns the builder for chaining.
 * serialize and deserialize each take a fresh formatter from dateFormat; for example, epoch zero
 * writes as 1970-01-01 00:00:00.
 */
package com.dorderio.core.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateSerialization: JsonSerializer<Date?>, JsonDeserializer<Date> {

    fun registerWith(gsonBuilder: GsonBuilder): GsonBuilder = gsonBuilder.registerTypeAdapter(Date::class.java, this)!!

    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonPrimitive? =
        if (src != null) JsonPrimitive(dateFormat.format(src)) else null

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        return try {
            json?.asString?.let(dateFormat::parse)
        } catch (e: ParseException) {
            warn(e)
            // Unparseable text logs a warning and yields null rather than failing the whole parse.
            null
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so every use gets its own instance.
     */
    val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        // Pinning UTC keeps one instant's text identical on devices in any time zone.
        timeZone = TimeZone.getTimeZone("UTC")
    }

}
