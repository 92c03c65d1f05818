package com.dorderio.app.fragments.create

/**
 * Fetches the formats of the default section when none are stored and the section is displayed.
 */
class RefreshFromNetworkSection(private val overview: TemplatesOverview) {
    suspend operator fun invoke() {
        val defaultSectionId = "239199"
        val defaultSectionNotLoaded = overview.formatsRepository.loadFormats(defaultSectionId).isEmpty()

        // The fetch runs only when nothing is stored for the default section and that section is
        // currently displayed.
        if (defaultSectionNotLoaded) {
            // Ids are compared as numbers, so a companyId that is not numeric throws rather than
            // failing to match.
            val defaultSection = overview.getFormatSections().find { it.companyId?.toLong() == defaultSectionId.toLong() && with(overview) { it.isDisplayed() } }

            if (defaultSection != null) {
                overview.formatsRepository.fetchCampaigns(
                    defaultSectionId,
                    domain = defaultSection.getDomain()
                )
            }
        }
    }
}
