/*
 * Lists standard page-size groups as expandable sections with format leaves, plus a custom-size
 * row, and posts a bus event when a format is tapped. getItemsOrNull turns each sizeRepository
 * group into a FormatSection of LayoutFormat entries before filterByUnit runs. The custom-size
 * width, height and unit live in fragment fields that onSaveInstanceState writes out. onCreate
 * keeps the restored bundle so that CustomSizeViewHolder can refill its fields when it is built.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.test.resize
import com.dorderio.businesscards.R
import com.dorderio.core.util.addOnTextChanged
import com.dorderio.core.util.parseDoubleOrNull
import com.google.android.material.button.MaterialButtonToggleGroup
import kotlin.LazyThreadSafetyMode

class FormatSelection : FormatOrder() {
    companion object {
        const val KEY_WIDTH = "WIDTH"
        const val KEY_HEIGHT = "HEIGHT"
    }

    override val screen = Screen.FORMAT_SELECTION

    /**
     * Holds the bundle from onCreate until the next save clears it. The holder's init reads it.
     */
    private var savedState: Bundle? = null
    /**
     * Null means the text was empty or did not parse as a number.
     */
    private var width: Double? = null
    private var height: Double? = null
    private var unit: String? = null

    override fun getItemsOrNull(): List<FormatSection> = filterByUnit(sizeRepository.standardGroups.map {
            FormatSection().apply {
                stringId = it.id
                name = it.localizedName

                val formats = it.formats.map { pageFormat ->
                    LayoutFormat().apply {
                        // A missing formatStringId falls back to the group entry's id and marks
                        // the format custom. For example, an entry with id "a" and no
                        // formatStringId gets stringId "a" and isCustom true.
                        stringId = pageFormat.formatStringId ?: pageFormat.id
                        name = pageFormat.localizedName
                        width = pageFormat.size.width
                        height = pageFormat.size.height
                        unit = pageFormat.unit
                        isCustom = pageFormat.formatStringId == null
                    }
                }

                copyFormats(formats)
            }
        }, false)

    override fun getItemCountOffset(): Int = if (isPro) 0 else 1

    /**
     * The -2 type matches headerType. The -1 type is the custom-size row, which createViewHolder
     * maps to CustomSizeViewHolder. Type 1 is a section root, and any other type is a leaf.
     */
    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        -2 -> super.getLayoutResId(viewType)
        -1 -> R.layout.item_custom_resize
        1 -> R.layout.item_format_root
        else -> R.layout.item_format_leaf
    }

    override fun onItemClick(v: View, position: Int) {
        // Do nothing.
    }

    /**
     * Leaves post cmdFormatSelected with the activity's hashCode, or 0 when detached. Tapping a
     * section expands it, and tapping the already expanded section collapses it.
     */
    override fun onItemClick2(v: View, position: Int) {
        if (items[position] is LayoutFormat)
            BusEvent("cmdFormatSelected", null, activity?.hashCode() ?: 0, null, items[position]).post()
        else if (expandedPosition != position)
            expandItem(position)
        else
            collapseItem(position)
    }

    override val headerType: Int
        get() = -2

    override fun createViewHolder(v: View, viewType: Int): ItemHolder {
        return if (viewType == -1)
            CustomSizeViewHolder(v)
        else
            super.createViewHolder(v, viewType)
    }

    // region Lifecycle/state management
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedState = savedInstanceState
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Once the current values are written out, a holder built later should not refill its
        // fields from the older bundle.
        savedState = null

        // A null value removes its key rather than storing a number, so the restore code sees the
        // field as empty.
        width?.let {
            outState.putDouble(KEY_WIDTH, it)
        } ?: run {
            outState.remove(KEY_WIDTH)
        }

        height?.let {
            outState.putDouble(KEY_HEIGHT, it)
        } ?: run {
            outState.remove(KEY_HEIGHT)
        }

        unit?.let {
            outState.putString("UNIT", it)
        } ?: run {
            outState.remove("UNIT")
        }
    }
    // endregion

    inner class CustomSizeViewHolder(v: View) : ItemHolder(v), FormatCreator {
        /**
         * Binding is a no-op because the views are wired once in init.
         */
        override fun bind(position: Int, item: FormatSection) = Unit

        override var commonPaperSizeField: EditText? = null
        override var nameField: EditText? = null
        /**
         * The lazy lookups run on first access without locking, so they must only be read from one
         * thread.
         */
        override val createButton: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bCreate) }
        override val widthField: EditText? by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.etWidth) as? EditText
        }
        override val heightField: EditText? by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.etHeight) as? EditText
        }
        override val unitToggleGroup: MaterialButtonToggleGroup? by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.rgUnit) as? MaterialButtonToggleGroup
        }
        override val fragment: Fragment get() = this@FormatSelection
        override val fragmentActivity: ComponentActivity? get() = this@FormatSelection.activity
        override val formatsRepository: FormatsRepository get() = Dorderio.formatsRepository
        override val sizeRepository: SizeRepository get() = Dorderio.sizeRepository

        init {
            // setupViews receives the restored bundle before any listener below is attached.
            setupViews(savedState)

            resize.textField.width.set(widthField)
            resize.textField.height.set(heightField)
            resize.dropDown.unit.set(unitToggleGroup)
            resize.button.resize.set(createButton)

            // A missing key means the field was empty when the state was saved
            widthField?.setText(
                savedState?.takeIf { it.containsKey(KEY_WIDTH) }?.getDouble(KEY_WIDTH)?.also { width = it }?.toString()
            )
            heightField?.setText(
                savedState?.takeIf { it.containsKey(KEY_HEIGHT) }?.getDouble(KEY_HEIGHT)?.also { height = it }?.toString()
            )

            // The listeners are attached after the restored text is set, so setText does not
            // trigger them. The fields were already filled through also. Typing "12.5" sets width
            // to 12.5, while "abc" or an empty field sets it to null.
            widthField?.addOnTextChanged { s, _, _, _ ->
                width = s.toString().parseDoubleOrNull()
            }

            heightField?.addOnTextChanged { s, _, _, _ ->
                height = s.toString().parseDoubleOrNull()
            }

            // Only check events update unit, so unchecking a button keeps the previous value.
            unitToggleGroup?.addOnButtonCheckedListener { group, checkedId, isChecked ->
                if (isChecked) {
                    // The checked button's tag holds its unit, so a collection that filters the
                    // buttons still maps to the right entry; a button without one leaves unit null.
                    unit = sizeRepository.limits.find { it == group.findViewById<View>(checkedId)?.tag }?.unit
                }
            }
        }

        override val hasNameField get() = nameField != null
    }
}
