package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

class TemplateCollection2(
    @SerializedName("templates") val templates: List<BrandKitImage2>,
    formats: List<LayoutFormat>
) : FormatSection() {
    init {
        // Runs after the superclass constructor, so the formats are copied into state
        // FormatSection has already set up.
        copyFormats(formats)
    }

    val ready = true

    /** The image the collection is shown with: its first template's. */
    val previewUrl: String? get() = templates.firstOrNull()?.coverUrl
    override val previewCollection get() = this
}
