/*
 * Groups a period string, an algorithm choice and a list of TotpParameters entries.
 */
package com.dorderio.app.model.wallet

data class TotpDetails(
    val periodMillis: String,
    val algorithm: TotpAlgorithm,
    val parameters: List<TotpParameters>
)
