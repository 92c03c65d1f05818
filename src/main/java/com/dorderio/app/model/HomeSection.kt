package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.core.util.settableLazy

data class HomeSection(
    val type: HomeSectionType,
    val label: String? = null,

    val companyDomain: String? = null,
    val companyId: Long? = null,
    val showcasedCampaignId: Long? = null,

    val campaignIdString: String? = null,

    val campaignId: Long? = null,
    val formatId: Long? = null,

    val allowHeader: Boolean = true,

    val duplicate: Boolean = false,

    val isRootIndustry: Boolean = false,

    /** Shown larger, e.g. the sections of the home screen. */
    val prominent: Boolean = false,

    /** A section of the personal view of the business collection. */
    val business: Boolean = false,

    /** Its content is loaded again each time it is shown. */
    val reload: Boolean = false,
) {
    /**
     * Resolved on first read, not at construction; a null campaignId gives null without loading
     * formats. Being settable, an assigned value replaces the lookup.
     */
    var campaign: FormatSection? by settableLazy {
        campaignId?.let { n ->
            val formats = Dorderio.formatsRepository.loadFormats(
                companyId?.toString() ?: currentCompanyIdString()
            )

            formats.find { it.formatId == n }
        }
    }

    fun findFormat(campaign: FormatSection?): LayoutFormat? {
        val formatId = formatId

        return formatId?.let { n ->
            campaign?.formats?.find { it.id == n }
        }
    }

    /**
     * Recomputed on every read from the current campaign value, so assigning campaign changes the
     * result.
     */
    val format: LayoutFormat?
        get() = findFormat(campaign)

    /** The section's company as requests name it: its domain. */
    val key: String?
        get() = companyDomain

    @Transient
    var loaded: Boolean = false

    /** Set once an automation has created the section's designs. */
    var created: Boolean = false
}
