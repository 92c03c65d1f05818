package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import java.io.File

/**
 * With restricted pages, position is made relative to the first restricted item, so the item there
 * maps to page zero; otherwise the item's own file is used.
 */
internal fun GeneratedTemplates.getSvgFileFor(item: RestrictedTemplate, position: Int): File {
    return if (hasRestrictedPages()) {
        // Page numbers count from the first restricted item in the list
        val restrictedItemIndex = items.indexOfFirst { it is RestrictedTemplate }
        item.getPageFile(position - restrictedItemIndex)
    } else
        item.svgFile
}
