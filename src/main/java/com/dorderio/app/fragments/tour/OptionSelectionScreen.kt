/*
 * Base for option lists where tapping an item toggles its position in a set held in a StateFlow.
 * Selected positions are drawn full-span, marked selected and raised by 8dp. One position from the
 * set is saved in the bundle, read back into selectedPosition in onCreate, and applied once
 * setItems receives a non-empty list.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.fragment.OptionsScreenFragment
import com.dorderio.core.fragment.TitledIconInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

abstract class OptionSelectionScreen<T : TitledIconInfo> : OptionsScreenFragment<T>() {
    open val isMultiSelect: Boolean = false
    open val isSingleSelect: Boolean = true

    /**
     * Holds adapter positions, not item ids; selectedIdsFlow exposes it read-only.
     */
    private val selectedIds = MutableStateFlow<Set<Int>>(hashSetOf())
    val selectedIdsFlow: StateFlow<Set<Int>> = selectedIds.asStateFlow()
    override fun isFullSpan(position: Int) = position in selectedIdsFlow.value

    val isDrawerAvailable = true

    /**
     * Takes the last element in the set's iteration order, or null when nothing is selected.
     */
    val lastSelected get() = selectedIdsFlow.value.lastOrNull()

    val hasSelection get() = selectedIds.value.isNotEmpty()

    override fun onItemClick(v: View, position: Int) {
        toggleSelection(position)
    }

    override fun setItems(items: Collection<T>?) {
        super.setItems(items)

        if (!items.isNullOrEmpty()) {
            // Re-applies the restored position only once items exist, then clears it so a later
            // setItems does not toggle it again.
            selectedPosition?.let(::toggleSelection)
            selectedPosition = null
        }
    }

    fun select(index: Int?) {
        toggleSelection(index)
    }

    /**
     * null clears the set. With isSingleSelect, an unselected position replaces the whole set and
     * a selected one stays. Otherwise, with isMultiSelect false: from {2}, tapping 2 gives {};
     * from {2,5}, tapping 5 leaves {2,5}; tapping 7 gives {2,5,7}.
     */
    fun toggleSelection(position: Int?) {
        if (position != null) {
            val isSelected = position in selectedIdsFlow.value
            if (isSingleSelect) {
                if (!isSelected)
                    selectedIds.value = hashSetOf(position)
                return
            }
            // The only selected option stays selected unless multi-select is on
            val hasMultipleSelected = selectedIdsFlow.value.size > 1
            if (!isSelected || !hasMultipleSelected || isMultiSelect)
                selectedIds.update { set ->
                    if (set.contains(position)) set - position else set + position
                }
        } else {
            selectedIds.update { emptySet() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getInt gives 0 for a missing key, so a missing key or bundle leaves this null.
        selectedPosition = savedInstanceState
            ?.takeIf { it.containsKey(KEY_SELECTED_POSITION) }
            ?.getInt(KEY_SELECTED_POSITION)
    }

    var selectedPosition: Int? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // With no selection, return skips the put, so onCreate finds no key and leaves
        // selectedPosition null.
        outState.putInt(KEY_SELECTED_POSITION, lastSelected ?: return)
    }

    companion object {
        const val KEY_SELECTED_POSITION = "SELECTED_POSITION"
    }

    open inner class OptionViewHolder(v: View) : BaseViewHolder(v) {
        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            itemView.isSelected = isFullSpan(position)
            itemView.elevation =
                if (itemView.isSelected)
                    8f.dpToPixels()
                else
                    0f
        }
    }
}
