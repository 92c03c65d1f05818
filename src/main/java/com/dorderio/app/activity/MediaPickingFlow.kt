package com.dorderio.app.activity

/**
 * Why media is being picked, which decides the picker's tabs and what happens with the pick: the
 * editor flows put it into the open design, the library flows add it to the brand kit, the QR
 * flows put it into a QR code, and the tool flows run a tool on it.
 */
enum class MediaPickingFlow(private val kind: Kind, private val fromEditor: Boolean = false) {
    ADD_IMAGE(Kind.IMAGE),
    IMAGE_OPTIONS(Kind.IMAGE),
    EDITOR_IMAGE(Kind.IMAGE, fromEditor = true),
    EDITOR_BACKGROUND(Kind.IMAGE, fromEditor = true),
    EDITOR_QR_LOGO(Kind.IMAGE, fromEditor = true),
    EDITOR_IMAGE_FOR_VIDEO(Kind.IMAGE, fromEditor = true),
    EDITOR_VIDEO(Kind.VIDEO, fromEditor = true),
    EDITOR_AUDIO(Kind.AUDIO, fromEditor = true),
    IMAGE_FOR_VIDEO(Kind.IMAGE),
    VIDEO(Kind.VIDEO),
    AUDIO(Kind.AUDIO),
    LIBRARY_IMAGE(Kind.IMAGE),
    LIBRARY_LOGO(Kind.IMAGE),
    LIBRARY_ICON(Kind.IMAGE),
    LIBRARY_BACKGROUND(Kind.IMAGE),
    LIBRARY_IMAGE_FOR_VIDEO(Kind.IMAGE),
    LIBRARY_VIDEO(Kind.VIDEO),
    QR_LOGO(Kind.IMAGE),
    QR_IMAGE(Kind.IMAGE),
    AI_LOGO_MAKER(Kind.IMAGE),
    AUTOMATION_AI_LOGO(Kind.IMAGE),
    REMOVE_BACKGROUND(Kind.IMAGE),
    CONVERT_IMAGE(Kind.IMAGE);

    private enum class Kind { IMAGE, VIDEO, AUDIO }

    fun isVideo(): Boolean = kind == Kind.VIDEO

    fun isAudio(): Boolean = kind == Kind.AUDIO

    /** A video can do without a pick of this flow (its audio), so removing the last one keeps the project. */
    val isOptional: Boolean get() = kind == Kind.AUDIO

    /** The pick goes into the design open in the editor. */
    fun isFromEditor(): Boolean = fromEditor
}
