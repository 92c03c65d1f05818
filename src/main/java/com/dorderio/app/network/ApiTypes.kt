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
