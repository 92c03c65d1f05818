/*
 * Holds a single error message string that kotlinx.serialization can encode and decode.
 */
package com.dorderio.multiplatform.data.core.service

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val message: String
)
