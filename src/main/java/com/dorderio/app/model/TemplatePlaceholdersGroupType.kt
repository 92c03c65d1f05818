package com.dorderio.app.model

import com.dorderio.app.Screen

/**
 * The groups the template automation screen shows its placeholders in, in display order. [id] is
 * the group's key in the template settings; [screen] the page that picks values for it.
 */
enum class TemplatePlaceholdersGroupType(val id: String?, val screen: Screen = Screen.TEMPLATE_PLACEHOLDER_FILLER) {
    TEXT("text"),
    MEDIA("media"),
    LOGO("logo"),
    STYLE("style"),
    MLS("mls", Screen.MLS),
    OTHER(null);

    /** The asset types whose placeholders fall into this group by default. */
    val assetTypes: List<TemplateAssetType>
        get() = TemplateAssetType.entries.filter { fromAssetType(it) == this }

    companion object {
        /** The group named [id]; an id of no known group is a group of its own kind. */
        fun fromId(id: String?): TemplatePlaceholdersGroupType =
            fromKey(id) ?: OTHER

        fun fromKey(key: String?): TemplatePlaceholdersGroupType? =
            entries.firstOrNull { it.id != null && it.id.equals(key, true) }

        /** The default group of a placeholder of [type]. */
        fun fromAssetType(type: TemplateAssetType): TemplatePlaceholdersGroupType = when (type) {
            TemplateAssetType.TEXT -> TEXT
            TemplateAssetType.IMAGE, TemplateAssetType.ICON, TemplateAssetType.LOGO -> MEDIA
            TemplateAssetType.COLOR, TemplateAssetType.SECTION -> STYLE
        }

        fun forAssetType(type: TemplateAssetType): TemplatePlaceholdersGroupType = fromAssetType(type)
    }
}
