/*
 * Describes a rotating barcode by its type, render encoding, value pattern, TOTP details, display
 * texts and initial values, and none of its fields is nullable.
 */
package com.dorderio.app.model.wallet

data class RotatingBarcode(
    val type: BarcodeType,
    val renderEncoding: BarcodeRenderEncoding,
    val valuePattern: String,
    val totpDetails: TotpDetails,
    val alternateText: String,
    val showCodeText: LocalizedString,
    val initialRotatingBarcodeValues: RotatingBarcodeValues
)
