/*
 * Shows format sections as a checkable, reorderable list where one section at a time can be
 * expanded, and saves the user's choices. Sections come from formatsRepository and are trimmed to
 * the selected unit filter. Expanding a section inserts its formats into items right after it, and
 * expandedPosition marks where that happened. Row checkboxes keep a section and its formats in
 * step through onSelectChanged and each holder's onSelectionChanged, and the toolbar checkbox
 * toggles everything. Drag and drop moves rows on screen, then clearView commits the move and
 * moveRootItem stores the new order off the main thread.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.getKeyOrder
import com.dorderio.app.utilities.getSelectedUnitFilter
import com.dorderio.app.utilities.isBlocked
import com.dorderio.app.utilities.isFormatLimitReached
import com.dorderio.app.utilities.isNearLimit
import com.dorderio.app.utilities.isOfferVisible
import com.dorderio.app.utilities.isPlanExpired
import com.dorderio.app.utilities.isTrialActive
import com.dorderio.app.utilities.isUnlimited
import com.dorderio.app.utilities.isWarningShown
import com.dorderio.app.utilities.showErrorState
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.test.resize
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.launchOnScope
import com.dorderio.core.util.launchWithErrorHandler
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.resultOk
import com.dorderio.core.util.setLongClickToastRes
import com.dorderio.core.util.setStartPadding
import com.dorderio.core.util.showToastResFromFragment
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.app.utilities.getFormatOrder
import com.dorderio.app.utilities.getStringList
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.setFormatOrder
import com.dorderio.app.utilities.setStringList
import com.dorderio.core.util.dispatcher

/**
 * items holds the sections and, while one is expanded, that section's formats placed right after
 * it, so any index into items may point at a section or at one of its formats.
 */
@AndroidEntryPoint
open class FormatOrder : HiltRecyclerBaseFragment<FormatSection>() {
    /**
     * Static handlers that take the fragment as a parameter; the view holders forward their
     * listener callbacks here.
     */
    companion object {
        /**
         * Section rows use VIEW_TYPE_ROOT; rows inside the expanded range use VIEW_TYPE_LEAF (see
         * getItemViewType).
         */
        const val VIEW_TYPE_ROOT = 1
        const val VIEW_TYPE_LEAF = 2

        private const val MARGIN_DP = 8

        /**
         * Unchecking clears everything only when every section and every format is already
         * enabled; otherwise select stays true and the box is re-checked. Example: one disabled
         * format anywhere, user unchecks → select is true, box flips back, and all are enabled.
         * The re-check fires this listener again with checked true, which repeats the same work
         * harmlessly. The isShown guard ignores changes made while the box is not on screen.
         */
        private fun onSelectAllChecked(recycler: FormatOrder, button: CompoundButton?, checked: Boolean) {
            if (button?.isShown != true)
                return

            val select = checked || recycler.items.any { !it.isSectionEnabled || recycler.selectAll(it) }

            if (!checked && select)
                button.isChecked = true

            // Applies the choice to every section and every format inside it, writing only values
            // that differ.
            recycler.items.forEach { section ->
                if (section.isSectionEnabled != select)
                    section.isSectionEnabled = select

                section.formats.asSequence().filter { format -> format.isSectionEnabled != select }
                    .forEach { format -> format.isSectionEnabled = select }
            }

            Analytics.logEvent("${if (select) "Enabled" else "Disabled"} format", mapOf("id" to "ALL"))
            // Any row may have changed, so the whole list is rebound.
            recycler.notifyDataSetChanged()
            recycler.activity?.setResult(Activity.RESULT_OK)
        }

        /**
         * Handles a row checkbox. It first stores the new state on the item, then asks the holder
         * which state to keep. If that state differs, the item and the box are reverted to it. The
         * box re-fires this listener with the kept value. Nothing happens when the holder has no
         * current position.
         */
        private fun onSelectChanged(viewHolder: ViewHolder, recycler: FormatOrder, button: CompoundButton?, checked: Boolean) {
            if (button?.isShown != true)
                return

            val position = viewHolder.itemPosition ?: return

            val item = recycler.items[position]
            val wasSelected = item.isSectionEnabled
            item.isSectionEnabled = checked

            val preChange = viewHolder.onSelectionChanged(checked, item)

            if (checked != preChange) {
                if (item.isSectionEnabled != preChange)
                    item.isSectionEnabled = preChange

                button.isChecked = preChange
            }

            // Logs only a real change, and only for a sized-less LayoutFormat or for a plain
            // section other than CUSTOM_FORMATS.
            if (wasSelected != preChange &&
                (if (item is LayoutFormat) !item.hasSize() else item.stringId != "CUSTOM_FORMATS"))
                Analytics.logEvent("${if (preChange) "Enabled" else "Disabled"} format", mapOf("id" to item.stringId))

            recycler.activity?.setResult(Activity.RESULT_OK)
        }

        /**
         * On ACTION_DOWN it clicks, long-clicks and starts an ItemTouchHelper drag. It consumes
         * every touch by returning true. It needs itemTouchHelper, which onViewCreated2 creates
         * only on the FORMAT_ORDER screen.
         */
        private fun startDragOnTouch(viewHolder: ViewHolder, recycler: FormatOrder, anchor: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                anchor.performClick()
                viewHolder.onLongClick(anchor)
                recycler.itemTouchHelper.startDrag(viewHolder)
            }

            return true
        }

        /**
         * Returns the section to show under the current unit filter, or null to drop it. A plain
         * section is copied when clone is true, so the repository's object keeps its formats;
         * otherwise its formats are filtered in place. An unavailable LayoutFormat is dropped.
         * CUSTOM_FORMATS skips the first block, but in the second block section is the item
         * itself.
         */
        private fun filterFormatSection(clone: Boolean, item: FormatSection): FormatSection? {
            var section: FormatSection? = item

            if (item.stringId != "CUSTOM_FORMATS") {
                if (clone && item !is LayoutFormat) {
                    section = FormatSection().apply {
                        formatId = item.formatId
                        stringId = item.stringId
                        name = item.displayName
                        setHidden(item.isHidden)
                        setShowOnMenu(item.getShowOnMenu())

                        formats = item.formats.asSequence().filter {
                            it.unit in getSelectedUnitFilter().includedUnits
                        }.toList()
                    }
                } else if (item !is LayoutFormat) {
                    item.formats = item.formats.asSequence().filter {
                        it.unit in getSelectedUnitFilter().includedUnits
                    }.toList()
                } else {
                    if (!item.isAvailable)
                        section = null
                }
            }

            // Sections in the CERT categories keep the item's formats unfiltered; all others are
            // filtered by unit again.
            if (item.stringId in MicroApp.CERT.formatCategories()) {
                section?.formats = item.formats
            } else {
                section?.formats = item.formats.asSequence().filter {
                    it.unit in getSelectedUnitFilter().includedUnits
                }.toList()

                // Example: formats [A4 in mm, 1080 in px] and a filter that includes only inches →
                // nothing is left, so both formats come back. This fallback applies only while the
                // format limit is not reached.
                if (!isFormatLimitReached()) {
                    if (section == null)
                        return null

                    // Fall back to all formats when nothing or only pixel formats are left
                    if (section.formats.isEmpty() || section.formats.all { it.unit == "px" })
                        section.formats = item.formats
                }
            }

            return section
        }
    }

    /** An adapter position turned into an item index, so header rows are not counted. */
    private val Int.adjusted: Int
        get() = getItemPosition(this)

    override val screen = Screen.FORMAT_ORDER

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Index in items of the expanded section, or null. Its formats occupy expandedPosition+1
     * through expandedPosition+formats.size.
     */
    var expandedPosition: Int? = null

    /**
     * Created only on the FORMAT_ORDER screen; reading it before then throws.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    private var selectAllCheckBox: CheckBox? = null

    /**
     * Set in onCreate, before any view holder exists. When true, row checkboxes are hidden and the
     * expand and remove buttons move to the row's end.
     */
    private var notCreateFlow: Boolean = false

    /**
     * Working list of the user's custom formats. Loading replaces it, and the leaf remove button
     * shrinks it. removeCustomFormat persists it as it stands.
     */
    private var customFormats: MutableList<LayoutFormat> = mutableListOf()

    /**
     * A tap outside the expanded range collapses the open section. Example: expandedPosition 2
     * with 3 formats gives range 3..5, so a tap on 1 or 6 collapses it and a tap on 4 does not.
     */
    override fun onItemClick(v: View, position: Int) {
        expandedPosition?.let {
            val range = computeExpandedRange()

            if (position > range.last || range.first > position)
                collapseItem(it)
        }
    }

    /**
     * True when standard groups or limits are not loaded, or when the unit header shows but no
     * filter is cached. In that case proceedWithRefresh fetches standard sizes before refreshing.
     */
    override val isPro: Boolean get() =
        sizeRepository.standardGroups.isEmpty() ||
        sizeRepository.limits.isEmpty() ||
        headerCount > 0 && Cache.unitFilter == null

    fun doInitialRefreshFromNetwork(): Boolean = true

    /**
     * Keeps a copy of the custom formats before filtering, so customFormats matches the repository
     * and not the filtered view.
     */
    override fun getItemsOrNull(): List<FormatSection> {
        val formats: List<FormatSection> = formatsRepository.getFormatSections()
        customFormats = formats.find { it.stringId == "CUSTOM_FORMATS" }?.formats?.toMutableList() ?: mutableListOf()
        return filterByUnit(formats)
    }

    /**
     * A new list makes old indices meaningless, so the expanded marker is cleared before the base
     * class stores it. The select-all box is then synced on the lifecycle scope.
     */
    override fun setItems(items: Collection<FormatSection>?) {
        if (items != null)
            expandedPosition = null

        super.setItems(items)

        if (items != null) {
            launchOnScope(lifecycleScope) {
                updateSelectAllCheckBox()
            }
        }
    }

    /**
     * Only rows inside computeExpandedRange are leaves. computeExpandedRange can itself clear
     * expandedPosition when the section has no formats.
     */
    override fun getItemViewType(position: Int): Int {
        if (expandedPosition != null) {
            val range = computeExpandedRange()
            if (position in range)
                return VIEW_TYPE_LEAF
        }

        return VIEW_TYPE_ROOT
    }

    /** View type of the header rows (the unit filter). */
    open val headerType: Int get() = Recycler.VIEW_TYPE_HEADER

    override fun getHeaderViewType(position: Int): Int = headerType

    /** A tap on a format row; here it is the list's own [onItemClick], a subclass may take rows over. */
    open fun onItemClick2(v: View, position: Int) = onItemClick(v, position)

    /**
     * View type -2 gets the unit filter header layout.
     */
    override fun getLayoutResId(viewType: Int): Int {
        return when (viewType) {
            -2 -> R.layout.item_unit_filter
            VIEW_TYPE_ROOT -> R.layout.item_format_order_root
            else -> R.layout.item_format_order_leaf
        }
    }

    // One header row (the unit filter) when the user qualifies for it
    override val headerCount: Int get() =
        if ((isTrialActive() && (!isPlanExpired() || isNearLimit()) || isOfferVisible() || isUnlimited() || isWarningShown) &&
            !isBlocked()) 1 else 0

    /**
     * Must map view types exactly as getLayoutResId does, so each holder gets the views it looks
     * up.
     */
    override fun createViewHolder(v: View, viewType: Int): ItemHolder {
        return when (viewType) {
            -2 -> UnitFilterViewHolder(v)
            VIEW_TYPE_ROOT -> RootViewHolder(v)
            else -> LeafViewHolder(v)
        }
    }

    /**
     * Header row showing the chosen unit filter; a tap opens the unit filter picker dialog.
     */
    inner class UnitFilterViewHolder(v: View) : HeaderViewHolder(v) {
        val valueView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvValue) }

        init {
            v.findViewById<TextView>(R.id.tvLabel).text = getStringWithArgs(R.string.s1_s2_in_brackets,
                getStringRes(R.string.paper_size),
                getStringRes(R.string.measurement_unit)
            )

            v.setOnClickListener {
                toolbarActivity?.showDialogScreen(DialogScreen.UNIT_FILTER_PICKER)
            }
        }

        /**
         * Rebinding refreshes the shown title, so it reflects the filter as of the last bind.
         */
        override fun onPositionChanged(position: Int) {
            valueView.text = getSelectedUnitFilter().title
        }
    }

    /**
     * Common row holder that wires the checkbox, the row click and the drag handle once per
     * holder.
     */
    abstract inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }

        val checkBox: CompoundButton? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<CompoundButton?>(R.id.cbActive) }

        init {
            // Without a checkbox listener, rows in this flow can never change selection.
            if (notCreateFlow) {
                checkBox?.visibility = View.GONE
            } else {
                checkBox?.setLongClickToastRes(R.string.select)
                checkBox?.setOnCheckedChangeListener { button, checked -> onSelectChanged(this, this@FormatOrder, button, checked) }
            }

            // The position is read at click time, so a recycled holder reports its current row.
            v.setOnClickListener { view -> itemPosition?.let { onItemClick2(view, it) } }

            v.findViewById<View>(R.id.ivDragHandle)?.setOnTouchListener { view, event ->
                startDragOnTouch(this, this@FormatOrder, view, event)
            }
        }

        /**
         * Called after the item already holds checked. It returns the state to keep, and
         * onSelectChanged reverts the item and the box when that differs.
         */
        abstract fun onSelectionChanged(checked: Boolean, format: FormatSection): Boolean

        /**
         * sizeId is built from width, height and unit for a sized LayoutFormat. Example: 210, 297,
         * "mm" gives "210x297mm". Other items use their stringId.
         */
        override fun bind(position: Int, item: FormatSection) {
            val containsDimensions = item is LayoutFormat
            val sizeId = (item as? LayoutFormat)?.run {
                if (hasSize()) "${width}x${height}${unit}" else null
            } ?: item.stringId

            if (screen != Screen.FORMAT_ORDER) {
                resize.button.set(itemView, sizeId)
            } else if (item.stringId == "CUSTOM_FORMATS") {
                myFormats.cell.custom.set(itemView)
                myFormats.cell.checkBox.custom.set(checkBox)
            } else {
                myFormats.cell.set(itemView, sizeId)
                myFormats.cell.checkBox.set(checkBox, sizeId)
            }

            // Plain sections show their name. A LayoutFormat shows its sizeLabel alone when the
            // name is empty, otherwise the name and sizeLabel through s1_s2_in_brackets.
            nameView.text = when {
                !containsDimensions -> item.displayName
                item.displayName.isEmpty() -> (item as LayoutFormat).sizeLabel
                else -> getStringWithArgs(R.string.s1_s2_in_brackets, item.displayName, (item as LayoutFormat).sizeLabel)
            }

            checkBox?.isChecked = item.isSectionEnabled
        }
    }

    /**
     * Holder for section rows; adds the expand/collapse button.
     */
    inner class RootViewHolder(v: View) : ViewHolder(v) {
        val expandButton: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.bExpand) }

        init {
            // With no checkbox beside it, the button is pinned to the parent's end with a margin.
            if (notCreateFlow)
                (expandButton.layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.START_OF)
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    setMarginEnd(MARGIN_DP.dpToPixelsInt)
                }

            // Tapping the open section closes it; tapping another section opens it, and expandItem
            // closes the old one first.
            expandButton.setOnPositionClickListener { position ->
                expandedPosition?.let {
                    if (it == position) {
                        collapseItem(position)
                        return@setOnPositionClickListener
                    }
                }

                expandItem(position)
            }
        }

        /**
         * Unchecking a section with any disabled format turns it back on instead. Example: 3
         * formats, 1 disabled, user unchecks → nowChecked is true and all 3 become enabled. When
         * every format is enabled, unchecking disables them all.
         */
        override fun onSelectionChanged(checked: Boolean, format: FormatSection): Boolean {
            val subFormats = format.formats.toMutableList()
            val nowChecked = checked || selectAll(format, subFormats)

            subFormats.asSequence().filter {
                it.isSectionEnabled != nowChecked
            }.forEach {
                it.isSectionEnabled = nowChecked
            }

            // If this section is the expanded one, its format rows sit right below it and are
            // redrawn.
            val position = dataPosition
            if (position == expandedPosition)
                notifyItemRangeChanged(position + 1, subFormats.size)

            return nowChecked
        }

        override fun bind(position: Int, item: FormatSection) {
            super.bind(position, item)

            val sizeId = (item as? LayoutFormat)?.run {
                if (hasSize()) "${width}x${height}${unit}" else null
            } ?: item.stringId

            if (screen == Screen.FORMAT_ORDER) {
                if (item.stringId == "CUSTOM_FORMATS")
                    myFormats.cell.button.expandCollapse.custom.set(expandButton)
                else
                    myFormats.cell.button.expandCollapse.set(expandButton, sizeId)
            }

            // Sections without formats get neither expand button nor icon change.
            expandButton.visibility = if (item.formats.isEmpty()) View.GONE else View.VISIBLE
            expandButton.setImageResource(if (expandedPosition == position) R.drawable.ic_expand_less_24dp else R.drawable.ic_expand_more_24dp)

            // In the create flow, a section without formats also hides its checkbox.
            if (!notCreateFlow)
                checkBox?.visibility = expandButton.visibility
        }
    }

    /**
     * Holder for format rows inside the expanded section; adds a remove button.
     */
    inner class LeafViewHolder(v: View) : ViewHolder(v) {
        val removeButton: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bRemove) }

        init {
            if (notCreateFlow && removeButton != null) {
                (removeButton!!.layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.START_OF)
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    setMarginEnd(MARGIN_DP.dpToPixelsInt)
                }
            }

            removeButton?.setLongClickToastRes(R.string.remove)
            // Removes the row at once, drops it from customFormats, then persists on the IO
            // dispatcher. removeCustomFormat relies on customFormats already lacking the item.
            removeButton?.setOnPositionClickListener { position ->
                val removed = this@FormatOrder.remove(position)

                if (removed != null) {
                    customFormats.remove(removed)
                    lifecycleScope.launch(getIoDispatcher()) {
                        removeCustomFormat(removed)
                    }
                }
            }
        }

        /**
         * Always keeps the requested state and only adjusts the parent section. Checking a format
         * enables the parent. Unchecking the last enabled format disables it. Without an expanded
         * section, nothing else changes.
         */
        override fun onSelectionChanged(checked: Boolean, format: FormatSection): Boolean {
            val index = expandedPosition ?: return checked
            val parent = this@FormatOrder.items[index]

            return if (checked) {
                // Select the parent
                if (!parent.isSectionEnabled) {
                    parent.isSectionEnabled = true
                    notifyItemChanged(expandedPosition!!)
                }

                checked
            } else {
                // Try to deselect the parent
                val subFormats = parent.formats

                if (subFormats.isNotEmpty()) {
                    if (subFormats.none { it.isSectionEnabled }) {
                        parent.isSectionEnabled = false
                        notifyItemChanged(expandedPosition!!)
                    }
                }

                checked
            }
        }

        override fun bind(position: Int, item: FormatSection) {
            super.bind(position, item)

            val containsDimensions = item is LayoutFormat
            val sizeId = (item as? LayoutFormat)?.run {
                if (hasSize()) "${width}x${height}${unit}" else null
            } ?: item.stringId

            if (this@FormatOrder.screen == Screen.FORMAT_ORDER) {
                if (item.stringId == "CUSTOM_FORMATS")
                    myFormats.cell.button.remove.custom.set(removeButton)
                else
                    myFormats.cell.button.remove.set(removeButton, sizeId)
            }

            // Only a LayoutFormat that has a size can be removed.
            removeButton?.visibility =
                if (!containsDimensions || !(item as LayoutFormat).hasSize()) View.GONE else View.VISIBLE
        }
    }

    override val layoutRes get() = R.layout.fragment_list

    /**
     * In the not-create flow the menu resource is -2; otherwise the select-all checkbox menu is
     * used.
     */
    override val menuRes: Int get() = if (notCreateFlow) -2 else R.menu.checkbox

    /**
     * The select-all checkbox is a menu action view, so it exists only after the menu is built; it
     * is synced here and after each setItems.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val cb = menu.findItem(R.id.checkbox)?.actionView as? CheckBox
        if (cb != null) {
            selectAllCheckBox = cb
            cb.setStartPadding(MARGIN_DP.dpToPixelsInt)
            cb.setLongClickToastRes(android.R.string.selectAll)
            updateSelectAllCheckBox()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // notCreateFlow is true only when argCreateFlow is passed and is false.
        notCreateFlow = !(arguments?.getBoolean("argCreateFlow", true) ?: true)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Drag and drop is enabled only on the FORMAT_ORDER screen.
        if (screen == Screen.FORMAT_ORDER) {
            itemTouchHelper = ItemTouchHelper(DragAndDrop())
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }

        setMaxRecycledViews(VIEW_TYPE_ROOT)
        setMaxRecycledViews(VIEW_TYPE_LEAF)
    }

    /**
     * Vertical drags only, no swipe. Positions are collected over the whole gesture, and items
     * changes only once, in clearView.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        /**
         * Fixed at the first onMove of a gesture. True moves whole sections; false moves formats
         * inside the expanded section.
         */
        var dragRoot = false
        private var dragFromPosition = -1
        private var dragToPosition = -1

        /**
         * Rows that hold no item, such as the unit header, cannot be dragged.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if ((viewHolder as? RecyclerItemHolder<*>)?.holdsItem == true) super.getDragDirs(recyclerView, viewHolder)
            else 0

        /**
         * Positions here are adapter positions. Only the first from and the latest to are kept. A
         * format may move only within its own expanded range, compared after .adjusted turns the
         * target into an item index. Example: expandedPosition 2 with 3 formats lets a format land
         * on 3 to 5 only.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            if (dragFromPosition < 0) {
                dragFromPosition = from
                dragRoot = viewHolder.itemViewType == VIEW_TYPE_ROOT
            }

            if (!dragRoot) {
                expandedPosition ?: return false

                val expandedRange = computeExpandedRange()
                val first = expandedRange.first
                val last = expandedRange.last

                val toAdjusted = to.adjusted
                if (first > toAdjusted || toAdjusted > last)
                    return false
            }

            dragToPosition = to

            notifyViewMoved(from, to)

            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                // Dragged rows grow to 110%; clearView shrinks them back.
                viewHolder.itemView.animate().setDuration(100).scaleX(1.1f).scaleY(1.1f)
        }

        /**
         * Commits the gesture. Both positions become item indices, the element moves in items, and
         * storage is updated in the background. Any error shows a toast, except cancellation,
         * which is rethrown. Drag state and scale are reset even after an error.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val error: Throwable? = try {
                super.clearView(recyclerView, viewHolder)

                val from = dragFromPosition.adjusted
                val to = dragToPosition.adjusted

                if (from != to && from > -1 && to > -1) {
                    // For a section drag the parent is the dragged section itself; for a format
                    // drag it is the expanded section.
                    val parentIndex = if (dragRoot) from else expandedPosition

                    if (parentIndex != null) {
                        val parent = items[parentIndex]
                        Analytics.logSimpleEvent("Drag and drop formats")
                        items.add(to, items.removeAt(from))
                        // A section dropped across the expanded one shifts that section by one row.
                        expandedPosition = expandedPosition?.let {
                            // Example: expanded at 3. A section moved from 1 to 4 shifts it to 2;
                            // one moved from 5 to 2 shifts it to 4.
                            if (dragRoot && from < it && it <= to) it - 1
                            else if (dragRoot && to <= it && it < from) it + 1
                            else it
                        }
                        lifecycleScope.launchWithErrorHandler(defaultDispatcher, {
                            // Arguments go as (to, from), matching moveRootItem's (target, source)
                            // order.
                            moveRootItem(this@DragAndDrop, to, from, parentIndex, parent)
                        }, onError = { onDropComplete(it) })
                    }
                }

                null
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                logThrowable(6, e)
                e
            }

            if (error != null)
                showToastResFromFragment(R.string.error)

            dragFromPosition = -1
            dragToPosition = -1

            viewHolder.itemView.animate().setDuration(100).scaleX(1.0f).scaleY(1.0f)
        }

        /**
         * An error shows a toast; otherwise the activity result is set to OK.
         */
        private fun onDropComplete(error: Throwable?) {
            if (error != null)
                showToastResFromFragment(R.string.error)
            else
                activity?.setResult(Activity.RESULT_OK)
        }
    }

    /**
     * Closes any open section first. The target index is corrected for rows that disappear:
     * expanded 1 with 4 formats and a tap on row 7 gives index 3. The formats are then inserted in
     * stored key order. Formats missing from that order get index -1 and sort first. A section
     * with no formats is not expanded.
     */
    fun expandItem(position: Int) {
        var itemPosition = position

        expandedPosition?.let {
            val expandedFormats = this@FormatOrder.items[it].formats

            // Items below the collapsed section move up by its size
            if (expandedFormats.isNotEmpty() && itemPosition > it)
                itemPosition -= expandedFormats.size

            collapseItem(it)
        }

        if (itemPosition < this@FormatOrder.items.size) {
            val item = this@FormatOrder.items[itemPosition]
            val formats = item.formats.toMutableList()

            if (formats.isNotEmpty()) {
                val keyOrder = item.getStringId().getKeyOrder()
                formats.sortBy { keyOrder.indexOf(it.stringId) }

                this@FormatOrder.items.addAll(itemPosition + 1, formats)
                expandedPosition = itemPosition

                notifyItemChanged(itemPosition)
                notifyItemRangeInserted(itemPosition + 1, formats.size)
            }
        }
    }

    /**
     * Removes the section's formats from items by equality, then redraws the section and drops its
     * child rows.
     */
    fun collapseItem(position: Int) {
        val range = this@FormatOrder.items[position].formats

        if (range.isNotEmpty())
            this@FormatOrder.items.removeAll(range)

        expandedPosition = null

        notifyItemChanged(position)

        if (range.isNotEmpty())
            notifyItemRangeRemoved(position + 1, range.size)
    }

    /**
     * Needs expandedPosition to be set. If the section has no formats, it clears the marker,
     * rebinds the list and returns -10..-10, which matches no row.
     */
    private fun computeExpandedRange(): IntRange {
        val item = this@FormatOrder.items[expandedPosition!!]
        val formats = item.formats

        if (formats.isEmpty()) {
            expandedPosition = null
            notifyDataSetChanged()
            return -10..-10
        }

        return (expandedPosition!! + 1)..(formats.size + expandedPosition!!)
    }

    /**
     * When isPro is true, standard sizes are fetched first. In both branches the list is reloaded
     * even if the fetch fails.
     */
    private fun proceedWithRefresh() {
        if (isPro) {
            lifecycleScope.launch {
                val result = sizeRepository.fetchStandardSizes()

                if (result.success) refreshFromCache()
                else showErrorState()
                reloadItems()
            }
        } else {
            refreshFromCache()
            reloadItems()
        }
    }

    /**
     * When the unit header shows with no cached filter, user details are fetched first on the
     * activity's scope. Only success continues to proceedWithRefresh.
     */
    override fun refreshFromNetwork() {
        if (headerCount > 0 && Cache.unitFilter == null) {
            activity?.lifecycleScope?.launch {
                val loadUnitFilterFromUser = userRepository.fetchUserDetails(clearCache = true)

                if (loadUnitFilterFromUser is UserDetailsResponse.Success) {
                    proceedWithRefresh()
                } else {
                    showErrorState()
                    reloadItems()
                }
            }
        } else {
            proceedWithRefresh()
        }
    }

    private fun updateSelectAllCheckBox() {
        // The listener is removed while the state is set, so this sync does not run
        // onSelectAllChecked.
        selectAllCheckBox?.setOnCheckedChangeListener(null)
        // Checked when any section or any format is enabled.
        selectAllCheckBox?.run { isChecked = items.any { section -> section.isSectionEnabled || section.formats.any { it.isSectionEnabled } } }
        selectAllCheckBox?.setOnCheckedChangeListener { button, checked -> onSelectAllChecked(this, button, checked) }
    }

    /**
     * With ALL_SIZES the list is returned as is; otherwise each section goes through
     * filterFormatSection, and nulls are dropped.
     */
    fun filterByUnit(
        items: List<FormatSection>,
        clone: Boolean = true
    ): List<FormatSection> {
        return if (getSelectedUnitFilter() != UnitFilter.ALL_SIZES) {
            items.asSequence().mapNotNull {
                filterFormatSection(clone, it)
            }.toList()
        } else
            items
    }

    /**
     * True only when there are formats and at least one is disabled. A null item or no formats
     * gives false.
     */
    private fun selectAll(item: FormatSection?, formats: List<LayoutFormat>? = item?.formats?.toMutableList()) =
        if (formats.isNullOrEmpty())
            false
        else
            formats.any { !it.isSectionEnabled }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdAddCustomFormat" -> {
                val hostActivity = activity
                // The event's count must equal the host activity's hashCode, so adds meant for
                // another activity instance are ignored.
                if (hostActivity != null && event.count == hostActivity.hashCode()) {
                    launchOnScope(lifecycleScope) {
                        val customFormatsCategory = withContext(getIoDispatcher()) {
                            formatsRepository.getFormatSections().find { it.stringId == "CUSTOM_FORMATS" }
                        }

                        customFormatsCategory?.let {
                            customFormats = it.formats.toMutableList()
                        }

                        when {
                            // If no custom category is stored, the whole list is rebuilt from
                            // cache.
                            customFormatsCategory == null -> refreshFromCache()
                            // arg true puts the custom category at the top and opens it. Any open
                            // section is closed first so index 0 stays valid.
                            event.arg == true -> {
                                expandedPosition?.let { collapseItem(it) }
                                add(0, customFormatsCategory)
                                scrollToPosition(0)
                                expandItem(0)
                            }
                            // If the custom section is already open, the new format becomes its
                            // first child row.
                            expandedPosition != null && items[expandedPosition!!].stringId == "CUSTOM_FORMATS" ->
                                add(expandedPosition!! + 1, event.data as LayoutFormat)
                        }

                        this@FormatOrder.activity?.let {
                            this@FormatOrder.resultOk()
                            it.setResult(Activity.RESULT_OK)
                        }
                    }
                }
            }
            "cmdUnitFilterSelected" -> {
                // Stores the chosen filter and rebuilds the list from cache under it.
                Cache.unitFilter = event.data as UnitFilter
                refreshFromCache()
                activity?.setResult(Activity.RESULT_OK)
            }
        }
    }

    /**
     * Section path: it reorders the stored section IDs, seeded from the repository when none are
     * stored. Example: [A,B,C] moved from 0 to 2 gives [B,C,A]. It then resets the repository so
     * sections follow the new order.
     */
    private suspend fun moveRootItem(drop: DragAndDrop, targetItemPosition: Int, itemPosition: Int, rootItemPosition: Int, rootItem: FormatSection) {
        if (drop.dragRoot) {
            // Stored section order, or the repository's order when none is stored yet
            val sectionOrder = getFormatOrder()

            if (sectionOrder.isEmpty())
                formatsRepository.getFormatSections().forEach { sectionOrder += it.getStringId() }

            // Reorder the cached IDs
            sectionOrder.add(targetItemPosition, sectionOrder.removeAt(itemPosition))
            setFormatOrder(sectionOrder)

            // Tell the repository to refresh the format sections from the new order
            formatsRepository.resetFormatSections()
        } else {
            // First child row of the section; subtracting it turns item indices into in-section
            // indices. Example: section at 2 gives i = 3, so a move from 4 to 5 becomes 1 to 2.
            val i = rootItemPosition + 1

            val formatsInSection = rootItem.formats.toMutableList()
            // The stored per-section order is keyed by the section's string ID and seeded from the
            // current formats when empty.
            val formatOrder = rootItem.getStringId().getStringList()

            if (formatOrder.isEmpty())
                formatsInSection.mapTo(formatOrder) { it.getStringId() }

            // Move the format in the subsection
            formatsInSection.add(targetItemPosition - i, formatsInSection.removeAt(itemPosition - i))

            // Reorder the cached IDs
            formatOrder.add(targetItemPosition - i, formatOrder.removeAt(itemPosition - i))
            setStringList(formatOrder, rootItem.getStringId())

            // Copies the reordered formats into the repository's matching section.
            formatsRepository.getFormatSections().find { it.stringId == rootItem.stringId }?.copyFormats(formatsInSection)
        }
    }

    /**
     * Runs on the IO dispatcher after the leaf row is gone. It saves customFormats and drops the
     * removed ID from the stored CUSTOM_FORMATS list.
     */
    private suspend fun removeCustomFormat(item: FormatSection) {
        saveCustomFormats(customFormats)

        val customFormatIds = "CUSTOM_FORMATS".getStringList()
        customFormatIds.remove(item.stringId)
        setStringList(customFormatIds, "CUSTOM_FORMATS")

        if (customFormats.isNotEmpty()) {
            items.find { it.stringId == "CUSTOM_FORMATS" }?.formats = customFormats
        } else {
            // With no custom formats left, the open custom section row is removed on dispatcher,
            // and the returned section is re-enabled. This needs expandedPosition to point at the
            // custom section.
            withContext(dispatcher) { remove(expandedPosition!!) }?.isSectionEnabled = true
            expandedPosition = null
            val sectionOrder = getFormatOrder()

            // Drops CUSTOM_FORMATS from a stored section order, then resets the repository so its
            // sections follow that order.
            if (sectionOrder.isNotEmpty()) {
                sectionOrder -= "CUSTOM_FORMATS"
                setFormatOrder(sectionOrder)
            }

            // Tell the repository to refresh the format sections from the new (adjusted) order
            formatsRepository.resetFormatSections()
        }

        activity?.let {
            resultOk()
            it.setResult(Activity.RESULT_OK)
        }
    }
}
