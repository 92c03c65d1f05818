/*
 * Bottom sheet warning that sends the user's choice back through the fragment result API under
 * REQUEST_KEY and then dismisses itself. The result holds one index built from the incoming index
 * extra. A non-empty customization argument selects a different layout with the same two buttons.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.indexExtra

class TemplatePlaceholdersWarning : DialogScreenFragment() {

    override val name = "Template Placeholders Warning"

    override val type = Type.SHEET

    private var isCustomizationWarning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // layoutRes depends on this flag; a missing or empty argument yields false and the
        // placeholders layout.
        isCustomizationWarning = arguments?.getString("argOnboardingWorkspaceForCustomization")?.isNotEmpty() == true
    }

    private val ignoreButton by FragmentLazyView<View>(this, R.id.bIgnore)
    private val editButton by FragmentLazyView<View>(this, R.id.bEdit)

    override fun onViewCreated(savedInstanceState: Bundle?) {
        ignoreButton.setOnClickListener(::onIgnoreClick)
        editButton.setOnClickListener(::onEditClick)
    }

    override val layoutRes: Int get() = if (isCustomizationWarning) R.layout.dialog_company_customization_warning else R.layout.dialog_template_placeholders_warning

    private fun onIgnoreClick(view: View) {
        // Ignore reports the following index: an index extra of 2 sends 3, while edit sends 2
        // unchanged.
        setFragmentResult(REQUEST_KEY, bundleOf(RESULT_INDEX_KEY to indexExtra() + 1))
        dismiss()
    }

    private fun onEditClick(view: View) {
        setFragmentResult(REQUEST_KEY, bundleOf(RESULT_INDEX_KEY to indexExtra()))
        dismiss()
    }

    companion object {
        /**
         * Listeners read the result bundle with this key after registering for REQUEST_KEY.
         */
        const val RESULT_INDEX_KEY = "TemplatePlaceholdersWarning_result_index"
        const val REQUEST_KEY = "TemplatePlaceholdersWarning_request"
    }
}
