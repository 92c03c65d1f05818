package com.dorderio.app.network

import kotlin.reflect.KClass

/**
 * The result types the API service parses itself, without a Gson type token ([allowedTypes]).
 */
object ApiTypes {
    val allowedTypes: Set<KClass<*>>
        get() = com.dorderio.app.network.allowedTypes

    val typesWithoutTypeToken: Set<KClass<*>>
        get() = allowedTypes

    fun typesWithoutTypeToken(): Set<KClass<*>> = allowedTypes
}

/** The [allowedTypes], as a call. */
fun getAllowedTypes(): Set<KClass<*>> = allowedTypes

/** The result types the API service parses without Gson, under the name the project requests use. */
val nonGsonClasses: Set<KClass<*>> get() = allowedTypes

/** The response's result as text, "null" when there is none; used in error messages. */
val ApiResponse<*>.resultString: String get() = result.toString()

fun directlyParsedTypes(): Set<KClass<*>> = allowedTypes
