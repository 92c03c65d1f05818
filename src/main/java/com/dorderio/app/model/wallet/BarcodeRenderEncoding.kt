package com.dorderio.app.model.wallet

/**
 * @property RENDER_ENCODING_UNSPECIFIED Unspecified barcode encoding.
 * @property UTF_8 This tells the encoding for the text being rendered.
 * Specifies that the string is encoded in a format where each character can consume between 1 and 4 bytes.
 * Characters representing digits [0-9] take one byte, and more complex characters take more bytes.
 * For example, the Cyrillic and Greek alphabets each take two bytes.
 * Chinese characters and emoji take three bytes, and other high Unicode values take 4 bytes.
 */
enum class BarcodeRenderEncoding {
  /**
   * Placeholder for an unset encoding, distinct from a null renderEncoding on Barcode.
   */
  RENDER_ENCODING_UNSPECIFIED,
  /**
   * The one concrete encoding; a character may take 1 to 4 bytes, so byte length can exceed
   * character count.
   */
  UTF_8
}
