/*
 * Holds a start time, a list of values and a period, all as strings.
 */
package com.dorderio.app.model.wallet

data class RotatingBarcodeValues(
    val startDateTime: String,
    val values: List<String>,
    val periodMillis: String
)
