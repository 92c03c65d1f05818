/*
 * Builds the sorted, sectioned placeholder groups for a template from a settings JSON object.
 * groups() buckets placeholders by group id and builds one group per settings key through
 * buildGroup. It then appends default groups for types that are still missing and sorts everything
 * by type, then order. Each group's entries pass through sectionPlaceholders. That function orders
 * placeholders with PlaceholderOrderComparator, buckets them by asset type and orders the buckets
 * with SectionOrderComparator. It puts a synthetic SECTION placeholder before each bucket. Titles
 * and subtitles come from JSON labels, each read in a flat "<name>_label" form or a nested
 * "sections.<name>.label" form, with string resources as the fallback.
 */
package com.dorderio.app.model

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import org.json.JSONObject
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareValues

data class TemplatePlaceholderGroup(
    val type: TemplatePlaceholdersGroupType,
    val id: String,
    val order: Int,
    val title: String? = null,
    val subtitle: String? = null,
    var entries: List<TemplatePlaceholder> = emptyList()
) {
    companion object {
        /**
         * Reads the settings object for groupId; when that key is absent, every lookup yields null
         * and the group falls back to order 0 and the default subtitle.
         */
        private fun buildGroup(
            groupsSettingsJson: JSONObject,
            placeholders: Map<String?, List<TemplatePlaceholder>>,
            defaultSubtitle: String,
            groupId: String
        ): TemplatePlaceholderGroup {
            val groupType = TemplatePlaceholdersGroupType.fromId(groupId)
            val groupJson = groupsSettingsJson.optJSONObject(groupId)
            // section_order maps asset type ids to integers that SectionOrderComparator uses to
            // order the buckets.
            val sectionOrderJson = groupJson?.optJSONObject("section_order")
            // Holds every asset type as a key; the flat "<lowercased id>_label" is preferred over
            // sections.<lowercased id>.label, and a null value lets sectionPlaceholders try its
            // own lookups.
            val sectionTitles = TemplateAssetType.all().associateWith { type ->
                groupJson
                    ?.optStringOrNull("${type.id.toLowerCaseLocaleIndependent()}_label")
                    ?: groupJson?.optJSONObject("sections")?.optJSONObject(type.id.toLowerCaseLocaleIndependent())?.optStringOrNull("label")
            }
            // Tries the exact group id first, then the id lowercased and passed through
            // capitalizedIndependent, so keys that differ only in case can still match.
            val sectionEntries = placeholders[groupId] ?: placeholders[groupId.toLowerCaseLocaleIndependent().capitalizedIndependent] ?: emptyList()
            val order = groupJson?.optInt("order") ?: 0
            // A media group whose label is just the media type id gets the localized images
            // string; any other label is kept as written.
            val title = groupJson?.optStringOrNull("label")?.let {
                if (groupType == TemplatePlaceholdersGroupType.MEDIA && it == TemplatePlaceholdersGroupType.MEDIA.id)
                    getStringRes(R.string.images)
                else
                    it
            }
            // Subtitle precedence: flat main_label, then sections.main.label, then the shared
            // default.
            val subtitle =
                groupJson?.optStringOrNull("main_label")
                    ?: groupJson?.optJSONObject("sections")?.optJSONObject("main")?.optStringOrNull("label")
                    ?: defaultSubtitle

            val entries = sectionPlaceholders(sectionEntries, sectionOrderJson, sectionTitles, groupsSettingsJson)

            return TemplatePlaceholderGroup(groupType, groupId, order, title, subtitle, entries)
        }

        /**
         * Builds a group for every key of [groupsSettings], adds the default groups that are missing
         * and sorts the result by group type, then by order.
         */
        fun groups(
            groupsSettings: JSONObject?,
            placeholders: Sequence<TemplatePlaceholder>,
        ): List<TemplatePlaceholderGroup> {
            // Resolved once and shared by every group built below.
            val defaultSubtitle = getStringRes(R.string.auto_populate_templates_with_your_own_content)

            // Placeholders without their own groupId go to the group id derived from their asset
            // type; keys may be null, hence Map<String?, ...>.
            val placeholdersByGroup = placeholders.groupBy {
                it.config.groupId
                    ?: TemplatePlaceholdersGroupType.fromAssetType(it.config.assetType).id
            }

            // One group per top-level settings key, in key iteration order; null settings gives an
            // empty mutable list so defaults can still be added.
            val groups = groupsSettings
                ?.keys()
                ?.asSequence()
                ?.map { groupId ->
                    buildGroup(groupsSettings, placeholdersByGroup, defaultSubtitle, groupId)
                }
                ?.toMutableList()
                ?: mutableListOf()

            // Default groups are added only for types that no settings key produced, so each type
            // is not duplicated.
            defaultGroups()
                .filter { defaultGroup -> groups.none { it.type == defaultGroup.type } }
                .map { defaultGroup ->
                    val defaultEntries = placeholdersByGroup[defaultGroup.id]
                        ?: placeholdersByGroup[defaultGroup.id.toLowerCaseLocaleIndependent().capitalizedIndependent]
                        ?: emptyList()
                    // No section order or titles are passed, so buckets keep their
                    // first-appearance order and titles come only from settings or resources.
                    defaultGroup.copy(entries = sectionPlaceholders(defaultEntries, groupsSettings = groupsSettings))
                }
                .let(groups::addAll)

            // Stable sort: groups with equal type and order keep their insertion order.
            return groups
                .sortedWith(
                    compareBy(
                        TemplatePlaceholderGroup::type,
                        TemplatePlaceholderGroup::order
                    )
                )
                .toList()
        }

        /**
         * The !! throws if any of these types has a null id.
         */
        fun defaultGroups(): List<TemplatePlaceholderGroup> = listOf(
            TemplatePlaceholderGroup(
                type = TemplatePlaceholdersGroupType.TEXT,
                id = TemplatePlaceholdersGroupType.TEXT.id!!,
                order = 0,
                title = getStringRes(R.string.text)
            ),
            TemplatePlaceholderGroup(
                type = TemplatePlaceholdersGroupType.MEDIA,
                id = TemplatePlaceholdersGroupType.MEDIA.id!!,
                order = 1,
                title = getStringRes(R.string.images)
            ),
            TemplatePlaceholderGroup(
                type = TemplatePlaceholdersGroupType.STYLE,
                id = TemplatePlaceholdersGroupType.STYLE.id!!,
                order = 2,
                title = getStringRes(R.string.style)
            )
        )

        /** Sorts the entries, groups them by asset type and puts a section header before each group. */
        fun sectionPlaceholders(
            entries: List<TemplatePlaceholder>,
            sectionOrder: JSONObject? = null,
            sectionTitles: Map<TemplateAssetType, String?> = emptyMap(),
            groupsSettings: JSONObject? = null
        ): List<TemplatePlaceholder> =
            entries.sortedWith(PlaceholderOrderComparator(groupsSettings))
                .groupBy { it.config.assetType }
                .entries
                .sortedWith(SectionOrderComparator(sectionOrder))
                .flatMap { (type, items)  ->
                    val settings = groupsSettings?.run {
                        // Section settings come from the asset type id first, then from the first
                        // item's groupId.
                        optJSONObject(type.id)
                            ?: optJSONObject(items.firstOrNull()?.config?.groupId)
                    }

                    // Title precedence: explicit sectionTitles, flat label, nested label, then the
                    // type's string resource; the title can still end up null.
                    val title = sectionTitles[type] ?: settings?.run {
                        optStringOrNull("${type.id.toLowerCaseLocaleIndependent()}_label")
                            ?: optJSONObject("sections")?.optJSONObject(type.id.toLowerCaseLocaleIndependent())?.optStringOrNull("label")
                    } ?: TemplateAssetType.titleResIds[type]?.let { getStringRes(it) }

                    // Every non-empty bucket yields a header with id "section" followed by its
                    // items; empty input yields an empty list.
                    listOf(
                        TemplatePlaceholderConfig(id = "section", assetType = TemplateAssetType.SECTION, label = title, order = 0).let(::TemplatePlaceholder)
                    ) + items
                }

        /**
         * With JSON present, a missing type id reads as 0 and so sorts before positive orders;
         * with null JSON every pair compares equal and the stable sort keeps the buckets in the
         * order they first appear.
         */
        private class SectionOrderComparator(private val sectionOrderJson: JSONObject?): Comparator<Map.Entry<TemplateAssetType, List<TemplatePlaceholder>>> {
            override fun compare(
                a: Map.Entry<TemplateAssetType, List<TemplatePlaceholder>>,
                b: Map.Entry<TemplateAssetType, List<TemplatePlaceholder>>
            ): Int = compareValues(sectionOrderJson?.optInt(a.key.id), sectionOrderJson?.optInt(b.key.id))
        }

        private class PlaceholderOrderComparator(private val groupsSettingsJson: JSONObject?): Comparator<TemplatePlaceholder> {
            // The section order outweighs the placeholder's own order
            private fun TemplatePlaceholder.sortKey(): Int {
                // Example: section order 2 and own order 5 give 2005, which sorts after section 1
                // with own order 999 (1999). Sections stay separate only while own orders stay
                // within 0..999.
                return (groupsSettingsJson?.optJSONObject(config.groupId)?.optJSONObject("sections")?.optJSONObject(config.assetType.id.toLowerCaseLocaleIndependent())?.optInt("order") ?: 0) * 1000 + config.order
            }

            override fun compare(a: TemplatePlaceholder, b: TemplatePlaceholder): Int = compareValues(a.sortKey(), b.sortKey())
        }
    }
}
