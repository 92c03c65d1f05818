package com.dorderio.core.base

import com.dorderio.app.model.LicenseableDeserialization
import com.dorderio.app.model.RectDeserialization
import com.dorderio.app.model.RectFDeserialization
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.IntBooleanDeserialization
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The app's Gson: dates as "yyyy-MM-dd HH:mm:ss" UTC, booleans also read from "true"/1, and the
 * app's own adapters for [android.graphics.Rect], [android.graphics.RectF] and licensable media.
 */
val gson: Gson by lazy {
    GsonBuilder()
        .let(DateSerialization::registerWith)
        .let(IntBooleanDeserialization::registerBooleanAdapter)
        .let(RectDeserialization::registerWith)
        .let(RectFDeserialization::registerAdapter)
        .let(LicenseableDeserialization::registerWith)
        .create()
}

@JvmName("gsonNow")
fun getGson(): Gson = gson

fun gson(): Gson = gson

/**
 * The same instance as [gson]; the second parse after duplicate JSON keys were dropped uses it
 * under this name.
 */
val defaultGson: Gson
    get() = gson

fun defaultGson(): Gson = gson

val fallbackGson: Gson
    get() = gson

val baseGson: Gson
    get() = gson

val rawGson: Gson
    get() = gson

fun gsonParser(): Gson = gson

fun serializationGson(): Gson = gson
