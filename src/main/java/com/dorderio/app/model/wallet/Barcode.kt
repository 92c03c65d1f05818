/*
 * Describes a wallet barcode; only type is required, every other field defaults to null.
 */
package com.dorderio.app.model.wallet

data class Barcode(
  val type: BarcodeType,
  val renderEncoding: BarcodeRenderEncoding? = null,
  val value: String? = null,
  val alternateText: String? = null,
  val showCodeText: LocalizedString? = null

)
