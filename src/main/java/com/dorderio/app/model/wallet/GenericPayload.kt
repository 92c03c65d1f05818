/*
 * Wraps a non-null list of GenericObject values, which may be empty.
 */
package com.dorderio.app.model.wallet

data class GenericPayload(
    val genericObjects: List<GenericObject>,
)
