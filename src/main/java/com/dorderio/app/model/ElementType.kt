package com.dorderio.app.model

/**
 * The kinds of elements of a design. The constant's name is the element type the editor and the
 * design JSON use, e.g. "textSticker", and keys the element restrictions.
 */
enum class ElementType(
    /** The element has a start and an end in time (video designs). */
    val hasTiming: Boolean = false,
    private val hasFont: Boolean = false,
    /** The element shows a raster image. */
    val isImage: Boolean = false
) {
    unknown,
    page,
    template,
    background,
    text(hasFont = true),
    textSticker(hasFont = true),
    textInsideSticker(hasFont = true),
    sticker,
    svgSticker,
    imageSticker(isImage = true),
    elementSticker,
    image(isImage = true),
    logo(isImage = true),
    icon,
    shape,
    qrCode,
    group,
    multiSelect,
    video(hasTiming = true),
    videoPart(hasTiming = true);

    /** The type as the editor and the design JSON name it. */
    val typeKey: String
        get() = name

    val jsonName: String
        get() = name

    val key: String
        get() = name

    fun jsonKey(): String = name

    /**
     * Prefix of the permission functions of this type in snake case, e.g. "text_sticker" for
     * "text_sticker_rotation".
     */
    val functionName: String
        get() = name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

    /** The user can pick the font of this element. */
    fun canChangeFont(): Boolean = hasFont
}
