/*
 * Pairs a key string with an integer length for its value.
 */
package com.dorderio.app.model.wallet

data class TotpParameters(
    val key: String,
    val valueLength: Int
)
