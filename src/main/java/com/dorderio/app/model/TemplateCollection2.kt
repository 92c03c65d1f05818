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
    override val previewCollection get() = this
}
