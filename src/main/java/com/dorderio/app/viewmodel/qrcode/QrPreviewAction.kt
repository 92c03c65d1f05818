/*
 * Sealed action type carrying the SVG string of a received QR preview.
 */
package com.dorderio.app.viewmodel.qrcode

sealed interface QrPreviewAction {

    data class PreviewReceived(val svg: String) : QrPreviewAction
}
