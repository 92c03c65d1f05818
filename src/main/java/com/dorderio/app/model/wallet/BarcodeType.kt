package com.dorderio.app.model.wallet

/**
 * @property AZTEC Aztec barcode type.
 * @property CODE_39 Code 39 barcode type.
 * @property CODE_128 Code 128 barcode type.
 * @property CODABAR CODABAR barcode type.
 * @property DATA_MATRIX Data Matrix barcode type.
 * @property EAN_8 EAN-8 barcode type.
 * @property EAN_13 EAN-13 barcode type.
 * @property ITF_14 ITF-14 barcode type.
 * @property PDF_417 PDF 417 barcode type.
 * @property QR_CODE QR code barcode type.
 * @property UPC_A UPC-A barcode type.
 */
enum class BarcodeType {
  /**
   * Placeholder for an unset type; TEXT_ONLY at the end is left out of the property list above.
   */
  BARCODE_TYPE_UNSPECIFIED,
  AZTEC,
  CODE_39,
  CODE_128,
  CODABAR,
  DATA_MATRIX,
  EAN_8,
  EAN_13,
  ITF_14,
  PDF_417,
  QR_CODE,
  UPC_A,
  TEXT_ONLY
}
