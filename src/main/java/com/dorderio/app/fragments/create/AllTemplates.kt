/*
 * Filters the shared templates overview down to the templates of one collection, plus an automated
 * section when conditions allow. automatedVisible decides on that section once. The two
 * isDisplayed overrides use it and the collection's format keys to choose which home sections and
 * format sections the base class shows. An optional AI logo header is added through headerCount
 * and the -2 view type, which getLayoutResId and createViewHolder map to its layout and holder.
 */
package com.dorderio.app.fragments.create

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.hasLogoWithAI
import com.dorderio.app.utilities.isAutomationDisabled
import com.dorderio.app.utilities.isLogoApp
import com.dorderio.app.utilities.isMicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.useIconButtons
import com.dorderio.core.base.colorOnAccentOfView
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.stringIdExtra
import com.dorderio.businesscards.R
import com.google.android.material.button.MaterialButton

class AllTemplates : TemplatesOverview() {

    override val screen = Screen.ALL_TEMPLATES

    /**
     * Computed once on first use, so later changes to templateCollection are not seen. Outside
     * logo apps, a set collection decides alone, and showAll and the micro-app check apply only
     * when no collection is set.
     */
    val automatedVisible by lazy {
        if (isLogoApp())
            templateCollection == TemplateCollection.ALL &&
                    stringIdExtra() == "ALL" &&
                    TemplateCollection.AUTOMATED.isAvailable()
        else
            templateCollection?.let {
                it in listOf(TemplateCollection.SOCIAL_MEDIA, TemplateCollection.BUSINESS, TemplateCollection.MARKETING) &&
                        TemplateCollection.AUTOMATED.isAvailable()
            } ?: (showAll || (!isMicroApp() || microApp == MicroApp.SOMP))
    }

    /**
     * The key list wins: with formatKeys set, a section shows if its own stringId or any child
     * format's stringId is listed. Without keys, non-logo apps use a per-collection rule, and
     * every other case shows the section.
     */
    override fun FormatSection.isDisplayed(): Boolean =
        templateCollection?.formatKeys?.let { ids ->
            ids.contains(stringId) ||
                formats.any { format -> ids.contains(format.stringId) }
        } ?: templateCollection?.takeUnless { isLogoApp() }?.let { templateCollectionSpecific ->
            when (templateCollectionSpecific) {
                TemplateCollection.PRINTABLES -> hasAnySubFormat
                TemplateCollection.SOCIAL_MEDIA -> hasAnySubSection
                TemplateCollection.AUTOMATED -> isAutoCreateWithPlaceholders()
                else -> true
            }
        } ?: true

    override fun HomeSectionType.isDisplayed(): Boolean = when (this) {
        HomeSectionType.TEMPLATES -> true
        HomeSectionType.AUTOMATED -> !isAutomationDisabled() && automatedVisible
        HomeSectionType.COLLECTIONS, HomeSectionType.GET_STARTED, HomeSectionType.TOOLS, HomeSectionType.APPS -> false
    }

    /**
     * Exactly one header row for that source id, and none otherwise.
     */
    override val headerCount get() = if (sourceId == "184479") 1 else 0

    /**
     * Returning false leaves the submit to the SearchView's default handling.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun getLayoutResId(viewType: Int): Int =
        when (viewType) {
            -2 -> R.layout.item_ai_logo_header
            else -> super.getLayoutResId(viewType)
        }

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder =
        when (viewType) {
            -2 -> AiHeaderViewHolder(v)
            else -> super.createViewHolder(v, viewType)
        }

    inner class AiHeaderViewHolder(v: View) : BaseItemHolder(v) {
        override fun bind(position: Int, item: HomeSection) = Unit

        private val tryNowButton: MaterialButton by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById(R.id.bTryNow)
        }

        /**
         * Set up once per holder here, since bind does nothing.
         */
        init {
            tryNowButton.setOnClickListener {
                BusEvent("cmdTryAiLogo", "logos collection").postDelayed()
            }

            if (isLogoApp()) v.findViewById<TextView>(R.id.tvTitle).text =
                getStringWithArgs(R.string.generate_logo_with_s_ai, SupportContact.billing)
        }

        override fun onPositionChanged(position: Int) {
            // Without icon buttons, the icon and text stay as inflated. With them, the icon shows
            // only when hasLogoWithAI, and resource 0 removes it.
            if (useIconButtons()) tryNowButton.run {
                if (hasLogoWithAI)
                    tryNowButton.iconTint = ColorStateList.valueOf(colorOnAccentOfView(tryNowButton))
                tryNowButton.setIconResource(if (hasLogoWithAI) R.drawable.editor_ai_write else 0)
                // Strips a leading inverted exclamation mark and a trailing exclamation mark,
                // either ASCII or full-width, so "¡Try now!" becomes "Try now".
                text = tryNowButton.text.toString()
                    .removePrefix("\u00a1")
                    .removeSuffix("!")
                    .removeSuffix("\uff01")
            }
        }
    }
}
