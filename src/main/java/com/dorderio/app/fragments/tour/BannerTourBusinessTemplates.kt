/*
 * Tour banner for the business template collection, with behavior that depends on isFluerApp(). In
 * that case the banner action opens App.FLUER tagged with the "business banner" origin and the
 * action label is changed. Otherwise the action posts a delayed bus event that asks for the
 * business template group. The title always reflects the current resource count.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.isFluerApp
import com.dorderio.app.utilities.openFluer
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs

class BannerTourBusinessTemplates : BannerTour() {

    override val screen
        get() = Screen.TOUR_BANNER_BUSINESS_TEMPLATES

    override val layoutRes: Int
        get() = R.layout.fragment_tour_banner_business_templates

    override fun onBannerAction() {
        if (isFluerApp()) {
            activity?.openFluer(App.FLUER, origin = "business banner")
        } else {
            // The payload is the enum ordinal, so reordering TemplateCollection constants changes
            // the value sent.
            BusEvent("cmdOpenTemplateCollectionGroup", TemplateCollection.BUSINESS.ordinal).postDelayed()
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The plural form is picked from SupportContact.resourceCount(), so a count of 1 and a
        // count of 40 can get different wording.
        requireView().findViewById<TextView>(R.id.tvTitle).text =
            getQuantityStringWithArgs(
                R.plurals.p_resources_for_every_business_type_your_toolkit_for_success,
                SupportContact.resourceCount()
            )

        // actionView is nullable, so the label change is skipped when it is absent.
        if (isFluerApp())
            actionView?.setText(R.string.download_fluer_app)
    }
}
