/*
 * Maps one template entry from JSON with Gson, finds its layout format by id, turns a target size
 * into a preview URL and works out a credit cost. Equality and hashing use only the id, so entries
 * with the same id count as equal even when their other fields differ. Both size-based preview
 * overloads take width and height from the format first and fall back to the project's first page.
 * They then call the open getPreviewUrl(width, height, ...), which here ignores the size and
 * returns the cover URL unless a subclass overrides it.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.google.gson.annotations.SerializedName

/**
 * A template item as listed when browsing templates.
 */
open class DesignTemplate : SizeHolder {

    @SerializedName("id")
    var id: Long = 0

    /**
     * The ID of the layout format this template uses.
     */
    @SerializedName("format")
    var formatId: Long = 0

    @SerializedName("name")
    var name: String? = null

    /**
     * Gson fills this from the key "url" or, failing that, from its alternate "cover".
     */
    @SerializedName(alternate = ["cover"], value = "url")
    var coverUrl: String? = null

    @SerializedName("is_premium")
    var isPremium: Boolean = false

    /**
     * Overrides the credit cost derived from the format, if set.
     */
    @SerializedName("credits")
    var credits: Int? = null

    /**
     * Gson skips transient fields, so this is never read from JSON. Only displaySize comes from
     * the "size" key.
     */
    @Transient
    override var originalSize: Size? = null

    @SerializedName("size")
    final override var displaySize: Size? = null

    @Transient
    var isSelected: Boolean = false

    @Transient
    var isLocal = false

    /**
     * Each read searches the repository's format list again and gives null when no format has this
     * formatId.
     */
    val layoutFormat: LayoutFormat?
        get() = Dorderio.formatsRepository.getFormats().find { it.id == formatId }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing classes keeps a subclass instance from equalling a plain DesignTemplate that
        // has the same id.
        if (javaClass != other?.javaClass) return false

        other as DesignTemplate

        return id == other.id
    }

    override fun hashCode() = id.hashCode()

    open fun getPreviewUrl(
        width: Double?,
        height: Double?,
        fallback: Boolean = false,
        minAspectRatioForMediumSize: Double? = null
    ): String? = coverUrl

    fun getPreviewUrl(
        format: LayoutFormat?,
        project: Project?,
        fallback: Boolean = false,
        minAspectRatioForMediumSize: Double? = null
    ): String? {
        // Width and height are resolved separately. For example, with no format and a first page
        // 800 wide, width is 800.0, and with no format and no pages both stay null.
        val width = format?.width?.toDouble() ?: project?.pages?.firstOrNull()?.width
        val height = format?.height?.toDouble() ?: project?.pages?.firstOrNull()?.height

        return getPreviewUrl(width, height, fallback, minAspectRatioForMediumSize)
    }

    /**
     * The preview URL for [format] (or [project]'s first page) at [scale] times that size, for the
     * larger preview shown once the thumbnail is on screen.
     */
    fun getPreviewUrlFor(format: LayoutFormat?, project: Project?, fallback: Boolean = false, scale: Float = 1f): String? {
        val width = format?.width?.toDouble() ?: project?.pages?.firstOrNull()?.width
        val height = format?.height?.toDouble() ?: project?.pages?.firstOrNull()?.height

        // Scaling multiplies each resolved side, so a width of 400.0 at scale 2 gives 800.0. The
        // aspect-ratio argument is left at its default of null.
        return getPreviewUrl(width?.times(scale), height?.times(scale), fallback)
    }

    open fun getCreditCost(format: LayoutFormat?): Int {
        // An explicit credits value wins. Otherwise a presentation type or category costs 2, and
        // anything else, including a null format, costs 1.
        return credits ?: when {
            format?.type == "presentation" || format?.category == "presentations" -> 2
            else -> 1
        }
    }

    fun creditCost(format: LayoutFormat?): Int = getCreditCost(format)

    override fun toString() = id.toString()
}
