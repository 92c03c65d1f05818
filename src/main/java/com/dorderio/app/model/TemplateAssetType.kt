package com.dorderio.app.model

import com.dorderio.businesscards.R

/**
 * The kinds of content a template placeholder takes. [id] is how template settings name the
 * section (lower-cased for its keys) and [key] how the placeholder lists are keyed.
 */
enum class TemplateAssetType(val id: String, val key: String) {
    TEXT("Text", "text"),
    IMAGE("Image", "image"),
    LOGO("Logo", "logo"),
    ICON("Icon", "icon"),
    COLOR("Color", "color"),
    SECTION("Section", "section");

    companion object {
        /** The section titles of the types that have one. */
        val titleResIds: Map<TemplateAssetType, Int> = mapOf(
            TEXT to R.string.text,
            IMAGE to R.string.images,
            LOGO to R.string.logos,
            COLOR to R.string.colors
        )

        /** Every type that holds content, without the section header type. */
        fun all(): List<TemplateAssetType> = entries.filter { it != SECTION }

        fun fromKey(key: String?): TemplateAssetType? =
            entries.firstOrNull { it.key.equals(key, true) || it.id.equals(key, true) }
    }
}
