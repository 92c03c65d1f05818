/*
 * Gives the upgrade step of a tour its page label and adapts its description to the features
 * available. The label comes from the page index and tour-length checks. After the view is
 * created, the description's current text is matched against known string resources, and some
 * matches are swapped for wording that fits the enabled features.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.hidesBrandKit
import com.dorderio.app.utilities.promotesMediaLibrary
import com.dorderio.app.utilities.promotesScheduling
import com.dorderio.app.utilities.promotesUnlimitedPdfs
import com.dorderio.app.utilities.showsAllTourPages
import com.dorderio.app.utilities.showsFewerTourPages
import com.dorderio.app.utilities.supportsAutocreate
import com.dorderio.app.utilities.supportsPrefilledContent
import com.dorderio.app.utilities.supportsScheduling
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.TourFragment
import com.dorderio.core.util.textString

@StabilityInferred(parameters = 1)
class UpgradeTour : TourFragment() {

    override val name = "Upgrade"
    override fun getPageNumber(): String =
        if (showsFewerTourPages())
            /**
             * With the shorter tour, every page except the first is labelled "4".
             */
            if (page == 0) super.getPageNumber() else "4"
        else 
            if (showsAllTourPages())
                super.getPageNumber()
            else if (page == 0)
                "4"
            else if (page < 3)
                /**
                 * Without either tour-length flag, page 0 shows "4", pages 1 and 2 keep the base
                 * label, and later pages shift by two, so page 3 shows "5".
                 */
                super.getPageNumber()
            else
                "${page + 2}"
    override val screen = Screen.TOUR_UPGRADE

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        val desc: TextView = requireView().findViewById(R.id.tvDescription)

        // The match is against the text already shown, so any description that isn't one of the
        // four listed strings stays as it is.
        when (desc.textString) {
            getStringRes(R.string.schedule_your_designs_to_appear_on_facebook_etc) -> {
                val scheduling = supportsScheduling()
                // When scheduling is only promoted and not supported, the scheduling text is left
                // unchanged.
                if (scheduling || promotesScheduling()) {
                    if (scheduling) {
                        desc.setText(
                            when {
                                // If both networks are available, the Pinterest wording is used;
                                // if LinkedIn is missing, the Instagram wording is used. If only
                                // Pinterest is missing, the original string stays.
                                App.PINTEREST.isAvailable() && App.LINKEDIN.isAvailable() -> R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc
                                !App.LINKEDIN.isAvailable() -> R.string.schedule_your_designs_to_appear_on_facebook_instagram
                                else -> R.string.schedule_your_designs_to_appear_on_facebook_etc
                            }
                        )
                    }
                } else {
                    desc.setText(R.string.remove_the_background_of_any_image_etc)
                }
            }

            getStringRes(R.string.personalize_content_faster_by_adding_your_fonts_images_logos_and_color_palettes) -> {
                if (hidesBrandKit() || promotesMediaLibrary())
                    desc.setText(R.string.use_millions_of_quality_images_and_customizable_stickers_and_icons)
            }

            getStringRes(R.string.get_access_to_an_ever_growing_library_of_templates) -> {
                // The autocreate text needs both checks; either one alone leaves the templates
                // text.
                if (supportsAutocreate() && supportsPrefilledContent())
                    desc.setText(R.string.autocreate_designs_with_your_personalized_prefilled_content)
            }

            getStringRes(R.string.ready_to_import_and_edit_unlimited_pdfs_q) -> {
                if (promotesUnlimitedPdfs())
                    desc.setText(R.string.import_edit_and_download_as_many_pdfs_as_you_like)
            }
        }
    }
}
