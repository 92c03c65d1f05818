/*
 * Fixed integer request codes for the PDF password and PDF export requests.
 */
package com.dorderio.app.utilities

object RequestCodes {
    const val REQUEST_PDF_PASSWORD = 801
    const val REQUEST_PDF_EXPORT = 802
}
