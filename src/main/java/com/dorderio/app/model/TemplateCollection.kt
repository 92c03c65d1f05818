package com.dorderio.app.model

import com.dorderio.app.utilities.autoCreateEnabled
import com.dorderio.businesscards.R

/**
 * Collections the templates are browsed by. A collection with [formatKeys] shows the format
 * sections with one of those keys (or with formats that have one); ALL and the special
 * collections show every section. AUTOMATED lists the templates that designs can be created
 * from automatically, where automation is enabled.
 */
enum class TemplateCollection(
    val titleRes: Int,
    val iconRes: Int,
    val formatKeys: Set<String>?,
    private val available: () -> Boolean = { true }
) {
    ALL(R.string.all_templates, R.drawable.ic_templates_24dp, null),
    SOCIAL_MEDIA(R.string.social_media, R.drawable.ic_share_24dp, setOf("social_media", "social_media_post", "social_posts", "social_headers", "social")),
    PRINTABLES(R.string.printables, R.drawable.ic_print_24dp, setOf("print", "cards", "postcard", "menu", "label")),
    BUSINESS(R.string.business, R.drawable.ic_work_24dp, setOf("logo", "cards", "presentation", "label")),
    MARKETING(R.string.marketing, R.drawable.ic_campaign_24dp, setOf("ads", "social_media", "print")),
    EDUCATION(R.string.education, R.drawable.ic_school_24dp, setOf("presentation", "print")),
    TOOLS(R.string.tools, R.drawable.ic_build_24dp, null),
    AUTOMATED(R.string.automated_templates, R.drawable.ic_autocreate_24dp, null, { autoCreateEnabled() });

    /** The check whether the collection is offered, for callers that run it later. */
    fun predicate(): () -> Boolean = available

    fun isAvailable(): Boolean = available()

    fun isEnabled(): Boolean = isAvailable()

    companion object {
        /** The collections offered in the collection list; ALL and TOOLS are reached otherwise. */
        fun listed(): List<TemplateCollection> = entries.filter { it != ALL && it != TOOLS && it.isAvailable() }
    }
}
