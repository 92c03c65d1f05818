/*
 * Re-stores each loaded format with a zero format id whose company's sections are too old, and
 * reports whether anything was re-stored.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FormatsRepository

class OnCreateViewRefresh(
    private val overview: TemplatesOverview,
    private val companyId: String
) {
    suspend operator fun invoke(): Boolean {
        val repository = overview.formatsRepository

        val outdated = repository
            .loadFormats(companyId)
            .filter { it.formatId == 0L && it.companyId?.let { companyId -> repository.areFormatSectionsTooOld(companyId.toString()) } == true }

        for (it in outdated)
            repository.storeFormats(null, it.companyId!!.toString(), companyId)
        // A PDF project yields false even after re-storing, while a null project counts as
        // non-PDF.
        return outdated.isNotEmpty() && overview.project?.isPdf != true
    }
}
