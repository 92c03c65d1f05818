package com.dorderio.app.fragments.create

import android.app.Activity
import androidx.fragment.app.DialogFragment
import com.dorderio.app.model.FormatSection
import com.dorderio.app.utilities.getFormatOrder
import com.dorderio.app.utilities.getStringList
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.setFormatOrder
import com.dorderio.app.utilities.setStringList
import com.dorderio.core.util.dispatcher
import com.dorderio.core.util.resultOk
import kotlinx.coroutines.withContext

class FormatOrder : DialogFragment() {

    private suspend fun moveRootItem(drop: DragAndDrop, targetItemPosition: Int, itemPosition: Int, rootItemPosition: Int, rootItem: FormatSection) {
        if (drop.dragRoot) {
            // Stored section order, or the repository's order when none is stored yet
            val sectionOrder = getFormatOrder()

            // Seeding from the repository keeps removeAt(itemPosition) in range the first time
            // sections are reordered.
            if (sectionOrder.isEmpty())
                formatsRepository.sections().forEach { sectionOrder += it.stringId }

            // Reorder the cached IDs
            sectionOrder.add(targetItemPosition, sectionOrder.removeAt(itemPosition))
            setFormatOrder(sectionOrder)

            // Tell the repository to refresh the format sections from the new order
            formatsRepository.resetFormatSections()
        } else {
            // Positions are flat adapter positions; the first format of this section sits one
            // after its header, so subtracting i gives an index within the section (e.g. header at
            // 4, item at 7 -> index 2).
            val i = rootItemPosition + 1

            val formatsInSection = rootItem.formats.toMutableList()
            val formatOrder = rootItem.stringId.getStringList()

            // With no stored order, seed it from the section's current formats so the removeAt/add
            // indices line up with formatsInSection.
            if (formatOrder.isEmpty())
                formatsInSection.mapTo(formatOrder) { it.stringId }

            // Move the format in the subsection
            formatsInSection.add(targetItemPosition - i, formatsInSection.removeAt(itemPosition - i))

            // Reorder the cached IDs
            formatOrder.add(targetItemPosition - i, formatOrder.removeAt(itemPosition - i))
            setStringList(formatOrder, rootItem.stringId)

            formatsRepository.sections().find { it.stringId == rootItem.stringId }?.copyFormats(formatsInSection)
        }
    }

    private suspend fun removeCustomFormat(item: FormatSection) {
        saveCustomFormats(customFormatsToSave)

        val customFormatIds = "CUSTOM_FORMATS".getStringList()
        customFormatIds.remove(item.stringId)
        setStringList(customFormatIds, "CUSTOM_FORMATS")

        if (customFormats.isNotEmpty()) {
            formatSections.find { it.stringId == "CUSTOM_FORMATS" }?.formats = customFormats
        } else {
            // The section header is removed only once its last custom format is gone, and
            // expandedPosition is cleared because it no longer points at a row.
            withContext(dispatcher) { remove(expandedPosition!!) }?.enabled = true
            expandedPosition = null
            val sectionOrder = getFormatOrder()

            // An empty stored order is left empty so the repository keeps its default order.
            if (sectionOrder.isNotEmpty()) {
                sectionOrder -= "CUSTOM_FORMATS"
                setFormatOrder(sectionOrder)
            }

            // Tell the repository to refresh the format sections from the new (adjusted) order
            formatsRepository.resetFormatSections()
        }

        // The result is only set while attached to an activity.
        activity?.let {
            resultOk()
            it.setResult(Activity.RESULT_OK)
        }
    }

}
