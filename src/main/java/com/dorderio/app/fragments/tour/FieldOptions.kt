/*
 * Shows a picker of the QR fields whose state in the activity-scoped QrViewModel is not visible.
 * Picking one sends it back through updateField with its current value and a true flag, then
 * closes the dialog.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.applyPadding

class FieldOptions : OptionsDialogFragment<QrViewField>() {
    private val viewModel by activityViewModels<QrViewModel>()
    var interactive: Boolean = false
    /**
     * Forces the icon visible only while interactive is set, which defaults to false.
     */
    override val iconAlwaysVisible get() = interactive

    override fun onItemClick(v: View, position: Int) {
        val field = items[position]
        val existingState = viewModel.fields[field]
        // A field with no state entry falls back to an empty value.
        val value = existingState?.value ?: ""

        viewModel.updateField(field, value, true)
        dismiss()
    }

    override val name = "QR Field Options"

    /**
     * Returns an empty list, never null, when every field is visible.
     */
    override fun getItemsOrNull(): List<QrViewField> {
        val map = viewModel.fields
            .filter { e -> !e.value.isVisible }
        return map.keys
            .toList()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.applyPadding(8.dpToPixelsInt)
    }
}
