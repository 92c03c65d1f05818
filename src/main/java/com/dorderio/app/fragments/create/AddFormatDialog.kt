/*
 * Shows a dialog for creating a custom format, with Type.SHEET as its screen type. It lets
 * FormatCreator do the work by handing it this dialog's input views, the shared format and size
 * repositories, and references to itself and its activity. onCreate3 passes the saved state to
 * setupViews. The dialog closes itself when a cmdAddCustomFormat event names its own activity.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.fragmentLazyView
import com.google.android.material.button.MaterialButtonToggleGroup

class AddFormatDialog : DialogScreenFragment(), FormatCreator {
    override val name = "Add Format"
    override val type = Type.SHEET
    /**
     * Each view is looked up lazily by id in dialog_add_format, so a property can be null when the
     * layout lacks that id.
     */
    override val createButton by fragmentLazyView<View>(R.id.bCreate)
    override val unitToggleGroup by fragmentLazyView<MaterialButtonToggleGroup>(R.id.rgUnit)

    override val commonPaperSizeField by fragmentLazyView<EditText>(R.id.etStandardSize)
    override val nameField by fragmentLazyView<EditText>(R.id.etName)
    override val widthField by fragmentLazyView<EditText>(R.id.etWidth)
    override val heightField by fragmentLazyView<EditText>(R.id.etHeight)
    /**
     * Both repositories are read from the shared Dorderio instances on every access, so this
     * dialog uses the same data as the rest of the app.
     */
    override val formatsRepository: FormatsRepository
        get() = Dorderio.sharedFormatsRepository
    override val sizeRepository: SizeRepository
        get() = Dorderio.sharedSizeRepository

    override val layoutId
        get() = R.layout.dialog_add_format

    override fun onCreate3(savedInstanceState: Bundle?) {
        setupViews(savedInstanceState)
    }

    /**
     * Dismisses only when the event id equals the host activity's hashCode, so an add-format event
     * posted for another activity leaves this dialog open.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> if (event.id == activity?.hashCode()) {
                dismiss()
            }
        }
    }

    /**
     * Both supertypes declare onSaveInstanceState, so Kotlin needs explicit qualified super calls;
     * the fragment state is saved first, then FormatCreator's.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super<DialogScreenFragment>.onSaveInstanceState(outState)
        super<FormatCreator>.onSaveInstanceState(outState)
    }

    /**
     * True only when the inflated layout has an etName view.
     */
    override val hasNameField get() = nameField != null

    override val fragmentActivity
        get() = activity

    override val fragment: Fragment
        get() = this
}
