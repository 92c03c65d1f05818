/*
 * Sealed set of QR screen actions, so a when over QrViewAction can cover every case exhaustively.
 */
package com.dorderio.app.viewmodel.qrcode

sealed interface QrViewAction {

    data object Exit : QrViewAction

    data class GeneratePreview(val data: String) : QrViewAction

    /**
     * Carries rendered SVG, while GeneratePreview carries the raw data string.
     */
    data class ShowPreview(val svg: String) : QrViewAction

    data class InsertQr(val data: String) : QrViewAction

    data class UploadImage(val field: QrViewField) : QrViewAction

    data class ShowUpgradeScreen(val reason: String) : QrViewAction
}
