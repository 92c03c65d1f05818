/*
 * Presents per-template actions from the TemplateAction enum, kept according to feature checks and
 * the boolean arguments. A tap on VIEW, EDITOR or the two automation actions becomes a delayed
 * BusEvent carrying the index and id extras. MANAGE instead starts DesktopFeaturesActivity. The
 * dialog closes after every tap. Items with a badgeRes get their own view type, which adds a
 * tinted badge next to the option.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.TemplateAction
import com.dorderio.app.utilities.applyBackgroundColor
import com.dorderio.app.utilities.isTemplateAutomationAvailable
import com.dorderio.app.utilities.isTemplateManagementAvailable
import com.dorderio.businesscards.R
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.base.default
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.addItemSpacing
import com.dorderio.core.util.bind
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.newIntent

class TemplateOptions : OptionsDialogFragment<TemplateAction>() {

    override val name = "Template Options"

    /**
     * TYPE_BADGE rows need BadgeViewHolder; every other type falls back to the parent's holder.
     */
    override fun onCreateViewHolder(v: View, viewType: Int) =
        if (viewType == TYPE_BADGE) BadgeViewHolder(v) else super.onCreateViewHolder(v, viewType)

    /**
     * Every action gets the same inactive icon attribute, whatever its position.
     */
    override fun getItemIconAttr(position: Int, item: TemplateAction): Int = R.attr.iconInactive

    /**
     * Null when there are no arguments or no such key; it is sent only with the automation events.
     */
    private val campaignId: String? by lazy { arguments?.getString("argCampaignId") }

    override fun onItemClick(v: View, position: Int) {
        when (val action = items[position]) {
            // Both actions post the same command; flag is true only for EDITOR, which tells the
            // receiver which of the two was chosen.
            TemplateAction.VIEW, TemplateAction.EDITOR ->
                BusEvent("cmdOpenTemplateEdit", number = indexExtra(), flag = action == TemplateAction.EDITOR, id = idExtra()).postDelayed()
            TemplateAction.AUTOMATION, TemplateAction.AUTOMATION_ALL ->
                if (!default().getBoolean("prefsKeyAutoCreateIntroShown", false))
                    BusEvent("cmdShowTemplateAutomationIntro", campaignId, indexExtra(), flag = action == TemplateAction.AUTOMATION_ALL, id = idExtra()).postDelayed()
                else
                    BusEvent("cmdStartTemplateAutomationActivity", campaignId, indexExtra(), flag = action == TemplateAction.AUTOMATION_ALL, id = idExtra()).postDelayed()
            TemplateAction.MANAGE -> {
                // With no attached activity no intent is built, and the tap only dismisses.
                val intent = activity?.newIntent(DesktopFeaturesActivity::class.java, "argReason" to "Manage template")
                if (intent != null) startActivity(intent)
            }
        }
        // Runs for every branch, including MANAGE when no activity was available.
        dismiss()
    }

    /**
     * Keeps enum declaration order; "== true" treats missing arguments or keys as false, hiding
     * the automation actions.
     */
    override fun getItemsOrNull() = TemplateAction.values().filter {
        when (it) {
            TemplateAction.AUTOMATION -> isTemplateAutomationAvailable() && arguments?.getBoolean("argAutomatedTemplate") == true
            TemplateAction.AUTOMATION_ALL -> isTemplateAutomationAvailable() && arguments?.getBoolean("argAutomatedCollection") == true
            TemplateAction.VIEW, TemplateAction.EDITOR -> true
            TemplateAction.MANAGE -> isTemplateManagementAvailable()
        }
    }

    override fun getLayoutResId(viewType: Int) =
        if (viewType == TYPE_BADGE) R.layout.item_option_badge else super.getLayoutResId(viewType)

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        recyclerView.addItemSpacing(8.dpToPixelsInt)
    }

    /**
     * Must agree with the TYPE_BADGE checks in onCreateViewHolder and getLayoutResId, or a badge
     * row would be bound with the wrong layout or holder.
     */
    override fun getItemViewType(position: Int): Int = if (items[position].badgeRes != null) TYPE_BADGE else 0

    private inner class BadgeViewHolder(v: View) : ViewHolder(v) {
        private val badgeView: TextView by bind(R.id.tvBadge)

        init {
            // Tints the badge once per holder when a custom accent color exists; otherwise the
            // layout's own background stays.
            badgeView.context.customAccentColor?.let {
                badgeView.background.applyBackgroundColor(it, 0, badgeView.context, true)
            }
        }

        override fun bind(position: Int, item: TemplateAction) {
            super.bind(position, item)

            // badgeRes is non-null here because getItemViewType assigns TYPE_BADGE only to such
            // items.
            badgeView.setText(item.badgeRes!!)
        }
    }

    companion object {
        /**
         * Has to differ from the default view type 0 returned for items without a badge.
         */
        const val TYPE_BADGE = 1
    }

}
