package com.dorderio.core.base

import android.annotation.SuppressLint
import android.content.res.Configuration
import androidx.annotation.BoolRes
import androidx.annotation.DimenRes
import androidx.annotation.IntegerRes

/**
 * The id of the app resource named [name] of [type] ("string", "drawable", "id", ...), or 0 when
 * there is none.
 */
@SuppressLint("DiscouragedApi")
fun resourceId(name: String, type: String): Int =
    appContext.let { it.resources.getIdentifier(name, type, it.packageName) }

@JvmName("resourceIdNamed")
fun String.resourceId(type: String): Int = resourceId(this, type)

fun getResourceId(name: String, type: String): Int = resourceId(name, type)

@JvmName("getResourceIdOf")
fun String.getResourceId(type: String): Int = resourceId(this, type)

fun identifierOf(name: String, type: String): Int = resourceId(name, type)

fun resourceIdentifier(name: String, type: String): Int = resourceId(name, type)

@JvmName("resourceIdentifierOf")
fun String.resourceIdentifier(type: String): Int = resourceId(this, type)

fun String.toResourceId(type: String): Int = resourceId(this, type)

fun String.getIdentifier(type: String): Int = resourceId(this, type)

fun String.resIdentifier(type: String): Int = resourceId(this, type)

fun String.resourceIdOf(type: String): Int = resourceId(this, type)

fun getBooleanRes(@BoolRes id: Int): Boolean = currentResources().getBoolean(id)

fun getBoolRes(@BoolRes id: Int): Boolean = getBooleanRes(id)

fun getIntegerRes(@IntegerRes id: Int): Int = currentResources().getInteger(id)

/**
 * A dimension resource in whole pixels.
 */
fun getDimenRes(@DimenRes id: Int): Int = currentResources().getDimensionPixelSize(id)

/**
 * The configuration of the current resources: orientation, screen size in dp, locale.
 */
val configuration: Configuration
    get() = currentResources().configuration
