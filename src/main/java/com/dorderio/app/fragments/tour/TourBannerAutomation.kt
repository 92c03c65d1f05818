/*
 * Tour banner for automation whose action posts a "cmdOpenTemplateCollectionGroup" bus event,
 * carrying the ordinal of TemplateCollection.AUTOMATED in its count field rather than an actual
 * count.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.TemplateCollection
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor

class TourBannerAutomation : BannerTour() {
    override val screen = Screen.TOUR_BANNER_AUTOMATION

    override val pagingState: ScreenDescriptor? get() = screen

    override val layoutRes: Int get() = R.layout.fragment_tour_banner_automation

    override fun onBannerAction() {
        BusEvent("cmdOpenTemplateCollectionGroup", count = TemplateCollection.AUTOMATED.ordinal).post()
    }
}
