package com.dorderio.app.fragments.editor

/**
 * The kind of content a [RestrictedPicker] offers. The picker reads it from its index extra by
 * ordinal and picks the row layout and grid from it: text options are a single column, logos and
 * icons square tiles, images and videos a staggered grid. Values follow the order of the
 * corresponding element types.
 */
enum class RestrictedContentType {
    background,
    text,
    image,
    logo,
    icon,
    video
}
