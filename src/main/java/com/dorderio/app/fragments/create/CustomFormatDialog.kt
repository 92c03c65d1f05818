/*
 * Supplies the FormatCreator contract with this fragment, its activity, the app-wide formats and
 * size repositories, and input views looked up by id, then hands view setup to setupViews on
 * creation. The name and subtitle fields are plain nullable properties, and the subtitle field
 * also serves as the common paper size field. The sheet closes itself when a format-selected bus
 * event arrives for its own activity. Saving state runs both parent implementations in a fixed
 * order.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.google.android.material.button.MaterialButtonToggleGroup

class CustomFormatDialog : DialogScreenFragment(), FormatCreator {

    override val layoutId = R.layout.dialog_custom_format
    override val name = "Custom Format"
    override val type = Type.SHEET

    override val fragment: Fragment get() = this
    override val fragmentActivity: FragmentActivity? get() = activity
    override val formatsRepository: FormatsRepository get() = Dorderio.sharedFormatsRepository
    override val sizeRepository: SizeRepository get() = Dorderio.sharedSizeRepository

    override val createButton: View? by FragmentLazyView<View>(this, R.id.bCreate)
    override val unitToggleGroup: MaterialButtonToggleGroup? by FragmentLazyView<MaterialButtonToggleGroup>(this, R.id.rgUnit)
    override val widthField: EditText? by FragmentLazyView<EditText>(this, R.id.etWidth)
    override val heightField: EditText? by FragmentLazyView<EditText>(this, R.id.etHeight)
    /**
     * Nothing in this class assigns these, so while nameEditText stays null, hasNameField reports
     * false.
     */
    var nameEditText: EditText? = null
    var subtitleEditText: EditText? = null

    override val commonPaperSizeField: EditText? get() = subtitleEditText
    override val nameField: EditText? get() = nameEditText
    override val hasNameField get() = nameField != null

    /**
     * Receives the saved bundle unchanged, so a restored dialog can rebuild its views from the
     * saved state.
     */
    override fun onCreate3(savedInstanceState: Bundle?) = setupViews(savedInstanceState)

    fun onEventMainThread(event: BusEvent) {
        // Only a selection posted for this dialog's own activity, matched by hashCode carried in
        // id, dismisses it. Selections from other activities are ignored.
        if (event.command == "cmdFormatSelected" && event.id == activity?.hashCode())
            dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both supertypes declare onSaveInstanceState, so each is called explicitly: the dialog's
        // own state goes first, then FormatCreator's.
        super<DialogScreenFragment>.onSaveInstanceState(outState)

        super<FormatCreator>.onSaveInstanceState(outState)
    }
}
