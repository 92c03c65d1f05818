/*
 * Per-field QR form state; value, thumbUrl and intValue stay mutable, while the error, visibility
 * and view-state flags are fixed at construction.
 */
package com.dorderio.app.viewmodel.qrcode

data class QrViewFieldState(
    var value: String = "",
    var thumbUrl: String? = null,
    var intValue: Int = -1,
    val isError: Boolean = false,
    val isVisible: Boolean = false,
    val viewState: FieldViewState = FieldViewState(),
)
