package com.dorderio.app.model

import com.dorderio.businesscards.R
import com.dorderio.core.base.gson
import com.dorderio.core.base.localizedValue
import com.dorderio.core.util.toJson
import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

/**
 * A design format: a page size in a unit ("px", "in", "mm", "cm", …) inside a format section.
 * Formats come from the formats endpoints, and custom formats the user makes are stored locally in
 * the same JSON form. Its numeric id and string id are the section's ([formatId], [stringId]).
 */
class LayoutFormat : FormatSection() {

    /** The format's numeric id; the same value as [formatId]. */
    override var id: Long
        get() = formatId
        set(value) {
            formatId = value
        }

    @SerializedName("title")
    var title: String = ""

    @SerializedName("width")
    var width: Float = 0f

    @SerializedName("height")
    var height: Float = 0f

    /** Unit of [width] and [height]; null when the format has no size. */
    @SerializedName("unit")
    var unit: String? = null

    /** Resolution of pixel formats meant for print. */
    @SerializedName("dpi")
    var dpi: Int? = null

    /** Kind of design, e.g. "presentation" or "logo". */
    @SerializedName("type")
    var type: String? = null

    @SerializedName("type_name")
    var typeName: String? = null

    @SerializedName("description")
    var description: String = ""

    /** Short code of the social platform the format is made for, e.g. "ig" or "yt". */
    @SerializedName("platform")
    var platform: String? = null

    @SerializedName("format")
    var format: String? = null

    @SerializedName("subcategory")
    var subcategory: String? = null

    @SerializedName("design_type")
    var designType: String? = null

    @SerializedName("template_category")
    var templateCategory: String? = null

    /** Id of the format group this format belongs to. */
    @SerializedName("parent_id")
    var parentId: Long? = null

    @SerializedName(value = "campaign", alternate = ["campaign_id"])
    override var campaignId: Long = 0

    @SerializedName("company_domain")
    var companyDomain: String? = null

    @SerializedName(value = "image_url", alternate = ["image"])
    var imageUrl: String? = null

    @SerializedName("preview_url")
    var previewUrl: String? = null

    @SerializedName("is_free")
    var isFree: Boolean = false

    /** Made by the user with a size of their own. */
    @SerializedName("is_custom")
    var isCustom: Boolean = false

    /** A static format keeps its size when a design is resized to another of its category. */
    @SerializedName("is_static")
    var isStatic: Boolean = false

    @SerializedName("is_published")
    var isPublished: Boolean = true

    @SerializedName("is_printable")
    var isPrintable: Boolean = false

    @SerializedName("is_social_media")
    var isSocialMedia: Boolean = false

    override val printable: Boolean
        get() = isPrintable

    override val socialMedia: Boolean
        get() = isSocialMedia

    /** The format a section opens with; its templates are fetched on their own. */
    @SerializedName("is_default")
    var isDefault: Boolean = false

    /** The region the format is meant for, e.g. "in"; such formats are kept together in the order. */
    @SerializedName("region")
    var region: String? = null

    /** The same as [locked]. */
    val isLocked: Boolean get() = locked

    @SerializedName("allows_ads")
    var allowsAds: Boolean = false

    /** Shown only on tablets and other large screens. */
    @SerializedName("large_screen_only")
    var isLargeScreenOnly: Boolean = false

    /** Templates the format's endpoint sent along with it. */
    @SerializedName("templates")
    var templates: List<DesignTemplate>? = null

    /** The section the format was listed in. */
    @Transient
    var parent: FormatSection? = null

    val formatSection: FormatSection?
        get() = parent

    /** A format for screens: not meant for print. */
    val isDigital: Boolean
        get() = !isPrintable

    /** A custom format of the user's own, not one of a company. */
    val isPersonal: Boolean
        get() = isCustom && companyId == null

    /** The size as shown to the user, e.g. "8.5 × 11 in". */
    val sizeLabel: String
        get() = "${width.localizedValue} × ${height.localizedValue}${unit?.let { " $it" }.orEmpty()}"

    val sizeText: String
        get() = sizeLabel

    val displaySize: String
        get() = sizeLabel

    /** Title, else name, else size. */
    val label: String
        get() = title.ifEmpty { getName().orEmpty() }.ifEmpty { sizeLabel }

    /** Whether designs of the format can be made in this app. */
    val isSupported: Boolean
        get() = matchesCurrentApp()

    fun hasSize(): Boolean = width > 0f && height > 0f

    /** The key the server knows the format by. */
    fun formatKey(): String? = stringId ?: formatId.takeIf { it != 0L }?.toString()

    /** JSON of the format, as passed between screens. */
    fun formatToString(): String = toJson()

    fun isSelectable(): Boolean = !getHidden() && isPublished && hasSize()

    /** Whether the format is listed in [section] or names it as its group. */
    fun matchesSection(section: FormatSection): Boolean =
        section.getFormats().any { it === this || it.formatKey() == formatKey() } ||
            parentId != null && parentId == section.getFormatId() ||
            parent?.getKey() == section.getKey()

    /**
     * Whether the format belongs to [section]: listed in it, or in its group. With no section only
     * a lax check passes.
     */
    fun belongsTo(section: FormatSection?, strict: Boolean = true): Boolean = when {
        section == null -> !strict
        matchesSection(section) -> true
        strict -> false
        else -> category != null && category == section.getCategory()
    }

    /** Whether the format, or else the section [parent] it is shown in, is open to the user. */
    fun isAvailableFor(parent: FormatSection?): Boolean = isAvailable || parent?.isAvailable == true

    fun isSupportedOn(largeScreen: Boolean): Boolean = largeScreen || !isLargeScreenOnly

    /** Whether the format's key, category or group is one of [keys]. */
    fun matchesAnyOf(keys: Collection<String>): Boolean =
        getStringId() in keys || category in keys || parentId?.toString() in keys || parent?.getStringId() in keys

    fun clone(): LayoutFormat = gson.fromJson(gson.toJson(this), LayoutFormat::class.java).also {
        it.parent = parent
    }

    override fun toString(): String = "${formatKey()} ($sizeLabel)"

    /**
     * Size classes of formats by aspect ratio (width / height), from very wide to very tall, and
     * how template grids show each.
     */
    enum class LayoutSize(
        /** Lowest aspect ratio of the class. */
        private val minRatio: Double,
        /** Scale of the full preview against the thumbnail. */
        val factor: Float,
        /** Cells in a row of a phone's portrait grid. */
        val columns: Int,
        /** Rows a cell spans in a phone's portrait grid. */
        private val rows: Int
    ) {
        HAIRLINE(8.0, 1f, 1, 1),
        THINNEST(5.0, 1f, 1, 1),
        THINNER(3.5, 1f, 1, 1),
        THIN(2.2, 1f, 1, 1),
        TINY(1.6, 0.5f, 4, 1),
        SMALL(1.2, 0.75f, 3, 1),
        MEDIUM(0.85, 1f, 3, 1),
        LARGE(0.6, 1.25f, 2, 1),
        HUGE(0.4, 1.5f, 2, 2),
        TALL(0.25, 1.5f, 2, 2),
        COLUMN(0.0, 1.5f, 3, 3);

        val adLayoutId: Int
            get() = R.layout.fragment_tour_more_apps_ad

        /** Landscape and tablet grids have room for one row less per cell. */
        fun rowSpan(isLandscape: Boolean, isTablet: Boolean): Int =
            if (isLandscape || isTablet) (rows - 1).coerceAtLeast(1) else rows

        companion object {
            fun fromRatio(ratio: Double): LayoutSize =
                if (ratio.isNaN() || ratio.isInfinite()) HUGE
                else entries.first { ratio >= it.minRatio }
        }
    }
}
