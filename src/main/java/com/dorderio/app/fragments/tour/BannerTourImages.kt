/*
 * A tour banner screen for images. Its banner action redirects the host activity to a tab using
 * "IMAGES". Once the view exists, it replaces the title and tag text, but only when the
 * stock-images check is on.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.stockImageCount
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.util.FragmentLazyView

class BannerTourImages : BannerTour() {

    override val layoutRes = R.layout.fragment_tour_banner_images

    override val screen: Screen = Screen.TOUR_BANNER_IMAGES

    private val titleText by FragmentLazyView<TextView>(this, R.id.tvTitle)

    override fun onBannerAction() {
        // When the fragment has no activity, the action returns without redirecting.
        RedirectTarget.TAB.redirect(activity ?: return, "IMAGES")
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        if (isShutterstockEnabled()) {
            // coerceAtLeast(1) keeps the plural count at 1 or more, so a stock count of 0 is shown
            // as 1.
            titleText.text = getQuantityStringWithArgs(R.plurals.p_use_d_million_stock_images, stockImageCount().coerceAtLeast(1))
            tagView?.setText(R.string.pro_plus)
        }
    }
}
