/*
 * Shows a grid dialog of CreateFlow options and turns a tap into either an upgrade offer or a
 * "cmdExecuteAction" bus event carrying the chosen flow. onCreate reads the launch arguments into
 * showAllFlows, which getItemsOrNull uses to pick the list; spanCount sizes the grid from that
 * same list. Each row is bound by CreateFlowViewHolder, which adjusts the title and icon for
 * certain flows. A click tracks the choice in Analytics and then always dismisses the dialog.
 */
package com.dorderio.app.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.CreateFlow.CREATE_TEMPLATE
import com.dorderio.app.model.CreateFlow.DIGITAL_CARD
import com.dorderio.app.model.CreateFlow.EXPLORE_TEMPLATES
import com.dorderio.app.model.CreateFlow.VIDEO
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canCreateDigitalCard
import com.dorderio.app.utilities.isCardsApp
import com.dorderio.app.utilities.showOriginalIconColors
import com.dorderio.app.utilities.showUpgradeOffer
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isDarkThemeOfFragment
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.setImageTint
import com.dorderio.businesscards.R
import kotlin.math.ceil
import kotlin.math.roundToInt

open class CreatePicker : OptionsDialogFragment<CreateFlow>() {
    private val title = "Create Picker"

    var showAllFlows = true

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        with (recyclerView) {
            val p = 8.dpToPixelsInt
            setPadding(p, p, p, p)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays true unless the "argShowMoreOptions" argument is exactly true, so a missing
        // argument or missing bundle both give true.
        showAllFlows = arguments?.getBoolean("argShowMoreOptions") != true
    }

    override fun getLayoutResId(viewType: Int) =
        if (isCardsApp()) R.layout.item_card_create_new else R.layout.item_option_grid_rounded

    override fun onCreateViewHolder(v: View, viewType: Int) = CreateFlowViewHolder(v)

    /**
     * Runs after the base bind, so it edits the title text that the base class has already set.
     */
    inner class CreateFlowViewHolder(v: View) : OptionsDialogFragment<CreateFlow>.BaseViewHolder(v) {
        override fun bind(position: Int, item: CreateFlow) {
            super.bind(position, item)

            // Set on every bind because views are recycled and a previous flow may have left a
            // different color.
            titleView.setTextColor(titleView.context.textColorPrimary)

            when (item) {
                // Appends the beta label to the existing title, giving "<title> <beta>".
                VIDEO -> titleView.text = "${titleView.text} ${getStringRes(R.string.beta)}"
                // Puts the flow title and a line break into the bracket format with the desktop
                // label; the replace drops any space that follows the break so the second line
                // starts flush.
                CREATE_TEMPLATE -> titleView.text =
                    getStringWithArgs(R.string.s1_s2_in_brackets, getStringRes(item.titleRes) + '\n', getStringRes(R.string.desktop)).
                        replace("\n ", "\n")
                else -> {}
            }

            if (showOriginalIconColors)
                iconView.setImageTint(0)
        }
    }

    /**
     * In the cards app with showAllFlows on, only DIGITAL_CARD and EXPLORE_TEMPLATES remain;
     * otherwise every flow is shown.
     */
    override fun getItemsOrNull() = CreateFlow.all().let { flows ->
        if (isCardsApp() && showAllFlows)
            flows.filter { it == DIGITAL_CARD || it == EXPLORE_TEMPLATES }
        else
            flows
    }

    /**
     * Rebuilds the list on each read. With 5 items: ceil(2.5) = 3, capped at 3 (or 4 on large
     * screens), so 3 columns; with 8 items on a small screen, 4 is capped to 3; below 4 items
     * there is one column per item.
     */
    override val spanCount get() = with (getItemsOrNull()) {
        if (size >= 4)
            ceil(size / 2.0).roundToInt().coerceAtMost(if (isLargeScreen) 4 else 3)
        else
            size
    }

    override fun onItemClick(v: View, index: Int) {
        val item = items[index]

        with (Analytics) {
            track("Selected create flow", mapOf("option" to item.analyticsName))
        }

        // A digital card the user cannot create leads to the upgrade offer instead of the action
        // event; both paths still dismiss below.
        if (item == DIGITAL_CARD && !canCreateDigitalCard) {
            activity.showUpgradeOffer("Add digital card", fromDialog = true)
        } else {
            // The dialog's id extra travels as the event count so the receiver can tell which
            // caller opened the picker.
            BusEvent("cmdExecuteAction", count = idExtra().toInt(), obj = item).post()
        }

        dismiss()
    }

    override val name get() = title

    override val titleResId: Int get() = R.string.create_new

    /**
     * Dark theme forces black icons; any other theme keeps the base class's default tint.
     */
    override fun getIconTint() =
        if (isDarkThemeOfFragment) ColorStateList.valueOf(Color.BLACK) else defaultIconTint
}
