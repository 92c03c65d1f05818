package com.dorderio.app.fragments.create

import android.view.View
import android.widget.Button
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.model.FormatSection
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.getMicroApp
import com.dorderio.app.utilities.isPdfEditorApp
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.startActivityForResult

class TemplatesOverview : RecyclerScreenFragment<RecyclerViewHolder>(), SwipeRefreshFragment,
    SearchScreenFragment {
    private val automationEnabledRef = FormatSection::isAutomationEnabled
    private val idRef = FormatSection::id

    class EligibilityComparator : Comparator<FormatSection> {
        override fun compare(o1: FormatSection, o2: FormatSection): Int {
            // Index 0 only when the section has a sub-format, automation is off and it is not a
            // special folder; sorting ascending puts these eligible sections first.
            val firstIndex = if (o1.hasAnySubFormat && !o1.isAutomationEnabled && !o1.isSpecialFolder) 0 else 1
            val secondIndex = if (o2.hasAnySubFormat && !o2.isAutomationEnabled && !o2.isSpecialFolder) 0 else 1

            // Returns only -1, 0 or 1, so sections within each group keep their relative order
            // under a stable sort.
            return compareValues(firstIndex, secondIndex)
        }
    }

    class TemplateSectionViewHolder(
        itemView: View
    ) : RecyclerItemHolder(itemView) {

    }

    class AppsViewHolder(itemView: View) : RecyclerViewHolder(itemView) {
        suspend fun setAppActions(bGetPdfEditor: Button, bGetCommunicatorAi: Button, bGetBookCover: Button) {
            setAppAction(bGetPdfEditor, App.PDF_EDITOR, isPdfEditorApp())
            setAppAction(bGetCommunicatorAi, App.COMMUNICATOR_AI, false)
            // The Watt button is flagged only when the current micro app is Watt.
            setAppAction(bGetBookCover, App.WATT, getMicroApp() == MicroApp.WATT)
        }
    }
    private suspend fun onCustomFormatClick() {
        val sizes = sizeRepository.fetchStandardSizes()
        // Hides the main progress before branching, so it is cleared on both success and error.
        setMainProgressVisibility(8)
        if (sizes.success) {
            startActivityForResult<FormatOrderActivity>(6001)
        } else {
            showError()
        }
    }
    private fun fetchItems(): Pair<FormatSection, List<FormatSection>?>? {
        // Returns null when there is no next foreign workspace collection.
        val collection = getNextForeignWorkspaceCollection() ?: return null
        val brandKitId = collection.companyId!!

        // An empty format list becomes null, so callers see "no formats" as null rather than an
        // empty list.
        return collection to formatsRepository.loadFormats(brandKitId.toString()).ifEmpty { null }
    }
}
