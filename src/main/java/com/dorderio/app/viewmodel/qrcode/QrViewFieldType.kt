package com.dorderio.app.viewmodel.qrcode

/**
 * How a QR editor field is shown and edited; the ordinal is the list's view type. The text field
 * comes first: the lists show both text kinds under view type 0.
 */
enum class QrViewFieldType {
    TEXT_FIELD,
    TEXT_FIELD_URL,
    FRAME_PREVIEW,
    SECTION_HEADER,
    TEXT_FIELD_SOCIAL_URL,
    IMAGE,
    COLOR_PICKER,
    ADJUSTER_SECTION
}
