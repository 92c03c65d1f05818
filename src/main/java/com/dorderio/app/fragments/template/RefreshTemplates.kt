/*
 * Loads a company's formats for a template section. It returns early when a usable cache exists,
 * and while the section is hidden it sets refreshPending and waits; otherwise it fetches. Each UI
 * update runs under withContext(dispatcher) and only while dataKey still matches this section.
 * When nothing usable loads, a placeholder item is shown.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.Dorderio
import com.dorderio.core.util.dispatcher
import com.dorderio.core.util.info
import kotlinx.coroutines.withContext

private suspend fun TemplateSection.refreshTemplates(idForCachedApi: String, companyId: String, companyDomain: String?, dataKey: String) {
    // Refreshes the endpoint list when the company's campaign endpoint, keyed by idForCachedApi,
    // is missing.
    if (!Dorderio.versionedEndpointsRepository.hasEndpoint("brand/companies/%s/campaigns?consume".format(idForCachedApi)))
        Dorderio.versionedEndpointsRepository.update(companyId)

    val sectionsTooOld = formatsRepository.areFormatSectionsTooOld(companyId)
    // Stale sections are fetched with the refresh flag; fresh ones do not request a refresh.
    val refreshFormats = sectionsTooOld

    // Cached formats can be shown without fetching them again
    if (project.folder == null && !formatsRepository.isFormatsLoaded(companyId) && formatsRepository.loadFormats(companyId).isNotEmpty() && !sectionsTooOld) {
        if (TemplateSection.isSameSectionKey(dataKey, this)) withContext(dispatcher) {
            notifyLayoutDone()
        }

        return
    }

    if (!visibility.isVisibleToUser) {
        refreshPending = true
        info("Delayed loading of ${project.name ?: companyId} until visible to user")
        return
    }

    val sizes = formatsRepository.fetchFormats(companyId, refresh = refreshFormats, companyDomain = companyDomain)

    if (sizes.success) {
        // With a project folder, success needs a format whose formatId equals project.formatId,
        // which is then bound to both section and project; without one, any loaded format counts.
        val updated = if (project.folder != null) formatsRepository.loadFormats(companyId).firstOrNull { it.formatId == project.formatId }?.also {
            format = it
            project.setFormat(it)
        } != null else formatsRepository.loadFormats(companyId).isNotEmpty()

        if (updated) {
            if (TemplateSection.isSameSectionKey(dataKey, this)) withContext(dispatcher) {
                notifyLayoutDone()
            }

            return
        }
    }

    // Reached when the fetch fails or yields no usable format.
    if (TemplateSection.isSameSectionKeyOf(dataKey, this))
        withContext(dispatcher) {
            setItems(listOf(TemplateSection.placeholderTemplate))
        }
}
