/*
 * Shows a list of layout formats grouped under section headers, filtered to the units passed in
 * the launching intent, and returns RESULT_OK to its caller once a template has been picked for a
 * chosen format. refreshFromNetwork uses isPro to decide whether cached data is enough or whether
 * standard sizes and formats must be fetched first, and then rebuilds the list through
 * getItemsOrNull. getItemsOrNull builds a flat list of sections and formats with the companion
 * helpers, and getItemViewType maps each entry to a layout and a holder. Tapping a custom or
 * size-less entry opens the custom format dialog, and any other format opens PickTemplateActivity
 * under request code 9200.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BusEvent
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.FormatDisplayConfig
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.isCustomFormatsHidden
import com.dorderio.app.utilities.isPaidPlan
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.paperUnitSettings
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.widget.TextDrawable
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.base.iconColorInactive
import com.dorderio.core.util.formatToString
import com.dorderio.core.util.getDisplayMetrics
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.putArgs
import com.dorderio.core.util.setHorizontalSpacing
import com.dorderio.core.util.setVerticalSpacing
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.withContext
import java.util.Locale

@AndroidEntryPoint
class FormatSelectionActivity : Hilt_FormatSelectionActivity<FormatSection>(), CustomFormatSelection {

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * True when local data is not enough to show the list: there are no current formats, the
     * formats are stale, standard sizes are not loaded for a signed-in user, or there is neither a
     * stored paper unit nor a Cache.unitFilter. It is recomputed on every read.
     */
    override val isPro: Boolean get() = !formatsRepository.hasCurrentFormats() || formatsRepository.isStale() ||
            !sizeRepository.isLoaded() && isSignedIn() ||
            !paperUnitSettings.contains("paper_measure_unit") && Cache.unitFilter == null

    override val isSelectable: Boolean get() = true

    // Both the activity base and CustomFormatSelection handle bus events; each gets the event.
    override fun onEventMainThread(event: BusEvent) {
        super<Hilt_FormatSelectionActivity>.onEventMainThread(event)
        super<CustomFormatSelection>.onEventMainThread(event)
    }
    /**
     * Units the list is limited to, taken from EXTRA_UNITS. getItemsOrNull, isSelectableFormat and
     * onItemClick read it, so none of them may run before onCreate assigns it.
     */
    private lateinit var units: Array<String>

    /**
     * Written by setProjectLoading and reported back by canRetry.
     */
    private var changed = false

    override fun setProjectLoading(loading: Boolean) {
        changed = loading
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, only pixel formats qualify.
        units = intent.getStringArrayExtra(EXTRA_UNITS) ?: arrayOf("px")
    }

    override fun refreshFromNetwork() {
        // Cached data is complete, so the list is rebuilt without any network call.
        if (!isPro) {
            reloadItems()

            reloadAndNotify()
        } else lifecycleScope.launchCoroutine {
            val result = sizeRepository.fetchStandardSizes()

            // Sizes were fetched and formats are present, fresh and backed by a paid plan or a
            // stored unit, so nothing more needs fetching. The repository checks run on the IO
            // dispatcher.
            if (result.success && withContext(ioDispatcher) {
                    formatsRepository.getCurrentFormats().isNotEmpty() && !formatsRepository.isStale()
                            && (isPaidPlan || paperUnitSettings.contains("paper_measure_unit"))
                }) { // Already updated
                reloadItems()

                return@launchCoroutine reloadAndNotify()
            }

            // When the size fetch fails, an error is shown and listeners are notified with the
            // existing items, because reloadItems is skipped.
            if (!result.success) {
                showError()

                return@launchCoroutine reloadAndNotify()
            }

            // True only when formats are cached but stale. With an empty cache it is false.
            val ifChanged = withContext(ioDispatcher) {
                formatsRepository.getCurrentFormats().isNotEmpty() && formatsRepository.isStale()
            }

            val formatsResult = formatsRepository.fetchFormats(ifChanged = ifChanged)

            // Items are rebuilt only when the fetch succeeds, but reloadAndNotify runs in either
            // case.
            if (formatsResult.success)
                reloadItems()

            reloadAndNotify()
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // Section headers and the blank separator are not LayoutFormat, so clicks on them do
        // nothing.
        val format = items[position] as? LayoutFormat

        if (format != null) {
            val sizeId = if (format.hasSize()) format.stringId else null

            // A size id of "0", or a custom entry without a size, needs its dimensions from the
            // user.
            if (sizeId == "0" || format.isCustom && !format.hasSize()) {
                val dialog = DialogScreen.CUSTOM_FORMAT.create()
                // Inches are used only in the US and only when allowed, then centimetres, then
                // pixels. For example, units ["cm","in"] give "in" in the US and "cm" elsewhere,
                // and ["in"] outside the US gives "px".
                val unit = when {
                    countryCode == Locale.US.country && units.contains("in") -> "in"
                    units.contains("cm") -> "cm"
                    else -> "px"
                }
                dialog.putArgs("UNIT" to unit)

                showDialog(dialog)
            } else {
                trackFormatSelected(format)

                startActivityForResult(intentFor<PickTemplateActivity>(
                    "argLayoutFormat" to format.formatToString()
                ), 9200)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed template pick closes this screen. A cancelled pick leaves the user on
        // the list.
        if (requestCode == 9200 && resultCode == RESULT_OK) {
            setResult(resultCode)
            finish()
        }
    }

    override fun getItemsOrNull(): List<FormatSection> {
        // microApps is an empty list for collecting entries only for signed-in users whose units
        // exclude "px" and whose microApp is absent or available. Otherwise it is null and no
        // split takes place.
        val microApps = if (!units.contains("px") && isSignedIn()) {
            microApp.let {
                if (it == null || it.isAvailable)
                    arrayListOf<FormatSection>()
                else
                    null
            }
        } else {
            null
        }

        // getRelevantFormats fills microApps as a side effect while it produces the main entries.
        val relevantCategoriesAndFormats = formatsRepository.getCurrentFormats().asSequence()
            .filter(FormatSection::matchesCurrentApp)
            .flatMap { section ->
                getRelevantFormats(microApps, this, section)
            }
            .toMutableList()

        // Collected micro app entries go first.
        if (microApps?.isNotEmpty() == true)
            relevantCategoriesAndFormats.addAll(0, microApps)

        // A blank FormatSection marks the boundary right after the micro app entries, at index 0
        // when none were collected. For example, microApps [S, a] and main [S, b] become [S, a,
        // blank, S, b].
        if (microApps != null && relevantCategoriesAndFormats.isNotEmpty())
            relevantCategoriesAndFormats.add(microApps.size, FormatSection())

        // The custom entry is added last, so it ends up at index 0 ahead of everything else.
        if (!isCustomFormatsHidden) {
            relevantCategoriesAndFormats.add(0, LayoutFormat().apply {
                name = getStringRes(R.string.custom_format)
                isCustom = true
            })
        }

        return relevantCategoriesAndFormats
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        TYPE_FORMAT -> R.layout.item_format
        TYPE_PRINTABLE_FORMATS -> R.layout.item_printable_formats
        else -> R.layout.item_format_category
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Items are spaced 8 dp apart horizontally and 4 dp vertically.
        recyclerView.setHorizontalSpacing(8.dpToPixelsInt())
        recyclerView.setVerticalSpacing(4.dpToPixels().toInt())

        setupLayout(TYPE_FORMAT)
    }

    override fun getActivity(): FormatSelectionActivity = this

    override fun canRetry() = changed

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder = when(viewType) {
        TYPE_FORMAT -> ButtonViewHolder(v)
        TYPE_PRINTABLE_FORMATS -> object : StaticHolder(v) {}
        else -> ViewHolder(v)
    }

    /**
     * The PRINTABLE_FORMATS id is checked before the type check. Entries that are neither, such as
     * section headers and the blank separator, get 0, which selects the category layout and
     * ViewHolder.
     */
    override fun getItemViewType(position: Int) = when {
        items[position].stringId == "PRINTABLE_FORMATS" -> TYPE_PRINTABLE_FORMATS
        items[position] is LayoutFormat -> TYPE_FORMAT
        else -> 0
    }

    open inner class ViewHolder(v: View) : RecyclerItemHolder(v) {
        val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvName) }

        override fun bind(position: Int, item: FormatSection) {
            val format = item as? LayoutFormat
            // A format with a size is identified by its width, height and unit, so 85, 55 and "mm"
            // give "85x55mm". Other items fall back to stringId.
            val sizeId = format?.let {
                if (it.hasSize())
                    "${format.width}x${format.height}${format.unit}"
                else
                    null
            } ?: item.stringId

            if (item.stringId == "CUSTOM_FORMATS") {
                myFormats.cell.custom.set(itemView)
            } else {
                myFormats.cell.set(itemView, sizeId)
            }

            nameView.text = item.displayName
        }
    }

    inner class ButtonViewHolder(v: View) : ViewHolder(v) {
        /**
         * tvName in item_format must be a MaterialButton, otherwise building the holder throws
         * ClassCastException.
         */
        val iconButton = nameView as MaterialButton
        /**
         * Saved once so that a reused holder can get its original tint back after the document
         * fallback replaced it.
         */
        private val defaultIconTint: ColorStateList? = iconButton.iconTint

        override fun bind(position: Int, item: FormatSection) {
            super.bind(position, item)

            // This holder is created only for TYPE_FORMAT, which getItemViewType gives only to
            // LayoutFormat entries.
            item as LayoutFormat

            if (item.displayName.isEmpty())
                nameView.text = item.localizedName

            val config = FormatDisplayConfig.fromLayoutFormat(item)

            val iconId = config.iconId
            val title = config.title
            val shortName = config.shortName

            nameView.text = title
            // The tint is reset first because holders are reused and an earlier bind may have set
            // the active tint.
            iconButton.iconTint = defaultIconTint
            // The icon is the resource icon if there is one, otherwise a text drawable of
            // shortName, otherwise the generic document icon in the active colour.
            if (iconId != 0) {
                iconButton.setIconResource(iconId)
            } else if (shortName != null) {
                // The text size is 12 scaled pixels, converted to pixels through scaledDensity.
                iconButton.icon = TextDrawable(shortName, Color.WHITE, 12 * getDisplayMetrics().scaledDensity,
                    iconColorInactive(), 12f.dpToPixels())
            } else {
                iconButton.apply {
                    setIconResource(R.drawable.document)
                    iconTint = ColorStateList.valueOf(iconColorActive())
                }
            }
        }
    }

    companion object {
        const val EXTRA_UNITS = "UNITS"

        const val TYPE_FORMAT = 1
        const val TYPE_PRINTABLE_FORMATS = 2

        fun getRelevantFormats(formats: MutableList<FormatSection>?, activity: FormatSelectionActivity,
                               section: FormatSection): Sequence<FormatSection> {
            // Keeps only formats whose unit is among the activity's units, that match this section
            // and that are selectable. The sequence is lazy, so every count below runs this filter
            // again.
            var relevantSequence = section.formats.asSequence()
                .filter { isSelectableFormat(activity, section, it) }

            // With a separate list, non-printable formats go there under their section and are kept out of this one
            if (formats != null) {
                val nonPrintableFormats = relevantSequence.filterNot(LayoutFormat::isPrintable)
                // Non-printable formats are taken out of the main sequence. The section and its
                // non-printable formats are copied into formats only when at least one printable
                // format is left.
                if (nonPrintableFormats.count() > 0) {
                    relevantSequence = relevantSequence - nonPrintableFormats
                    if (relevantSequence.count() > 0) {
                        formats.add(section)
                        formats.addAll(nonPrintableFormats)
                    }
                }
            }

            // A section shows up as its header followed by its formats, or not at all when none
            // are left. A CUSTOM_FORMATS section without a collecting list gives its formats with
            // no header.
            return if (formats != null || section.stringId != "CUSTOM_FORMATS") {
                if (relevantSequence.count() > 0)
                    sequenceOf(section) + relevantSequence
                else
                    emptySequence()
            } else {
                relevantSequence
            }
        }

        fun isSelectableFormat(activity: FormatSelectionActivity, section: FormatSection, format: LayoutFormat): Boolean {
            val unit = format.unit
            // A format with no unit is never in scope.
            val inScope =
                if (unit != null) activity.units.contains(unit) && format.matchesSection(section)
                else false
            return inScope && format.isSelectable()
        }
    }

}
