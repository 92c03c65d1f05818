package com.dorderio.app.viewmodel.qrcode

/**
 * Throws ClassCastException unless the action is PreviewReceived.
 */
fun QrViewModel.readPreviewSvg(action: QrPreviewAction): String {
    val event = action as QrPreviewAction.PreviewReceived

    // Strip the surrounding quotes and unescape the SVG so it can be used in a data URI
    val value = event.svg.substring(startIndex = 1, endIndex = event.svg.length - 1).replace("\\u003C", "<").replace("\\\"", "\"").replace("#", "%23")

    // A missing QrPreview field is skipped silently, yet the value is still returned.
    readOnlyState.value.commonQrFields[QrViewField.QrPreview]?.value = value

    refreshPreview()
    
    return value
}
