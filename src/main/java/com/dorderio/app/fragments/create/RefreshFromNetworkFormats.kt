/*
 * Returns the repository's default format sections in the personal business view, otherwise those
 * loaded for the overview's source id.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FormatSection

class RefreshFromNetworkFormats(private val overview: TemplatesOverview) {
    suspend operator fun invoke(): List<FormatSection> =
        if (overview.isPersonalBusinessView) overview.formatsRepository.getDefaultFormats()
        else overview.formatsRepository.loadFormats(overview.sourceId)
}
