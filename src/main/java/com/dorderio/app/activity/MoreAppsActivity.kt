/*
 * Shows a swipeable pager of other apps' ads taken from Cache.assetList, one page per ad. Entries
 * for the "upgrade" ad and for App.THIS are dropped, and the rest can be reordered so the app
 * named by the "index" extra comes first. fillPager picks one of three layouts: a single fallback
 * page, a loading state that calls reloadPages once loadThen returns, or one page per ad.
 * onPageFragmentBound then gives each page's fragment its ad as JSON, matched by position in
 * items. When showAds() is true, finishing clears two stored preference keys.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.OurAd
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.loadThen
import com.dorderio.app.utilities.showAds
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.remove2
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addArgs
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.toJsonString

class MoreAppsActivity : TourActivity() {

    override val layoutResId = R.layout.activity_more_apps
    /**
     * Indexed by page position in onPageFragmentBound, so it must match the order of the pages
     * added in fillPager.
     */
    var items: List<OurAd> = emptyList()

    /** Ordinal of the [App] whose ads are listed first, from the "index" extra; -1 when none. */
    private val appIndex: Int get() = intent.getIntExtra("index", -1)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Moves the pager's top margin down by the system window top inset so it clears the status
        // bar.
        pager.setOnApplyWindowInsets {
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = it.systemWindowInsetTop
            requestLayout()
        }
    }

    override fun finish() {
        // Both keys are cleared only while showAds() is true; otherwise they are left as stored.
        if (showAds()) {
            getDefault().remove2("prefsKeyAdsList")
            getDefault().remove2("prefsKeyLastAdsListUpdate")
        }
        super.finish()
    }

    override fun fillPager() {
        // This is null when Cache.assetList is null, which sends control to the loading branch
        // below unless the first branch applies.
        var more: List<OurAd>? = Cache.assetList?.filter { it.adId != "upgrade" && it.app != App.THIS }

        // An "index" of -1 or any out-of-range ordinal skips sorting. sortedWith is stable, so ads
        // of equal rank keep their cached order. For example, with FLUER as the app, ads [X,
        // DORDERIO, FLUER] become [FLUER, DORDERIO, X].
        if (appIndex in App.entries.indices)
            more = more?.sortedWith(AppPriorityComparator(App.entries[appIndex]))

        // A null list fails this test, because `null == true` is false.
        if (!showAds() && more?.isEmpty() == true) {
            indicator?.visibility = View.GONE
            (pager.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                if (!drawsBehindSystemBars() || isInMultiWindowMode) dpToPixelsInt(16) else 0
            pager.setPaddingTop(dpToPixelsInt(8))
            addPage(Screen.TOUR_MORE_APPS)
        } else if (more.isNullOrEmpty()) {
            setProgressVisibility(View.VISIBLE)

            loadThen(this, true) {
                setProgressVisibility(View.GONE)

                // An empty result while ads are shown closes the screen. A null result shows an
                // error but leaves the screen open.
                if (it?.isEmpty() == true && showAds()) {
                    showError(this)
                    finish()
                } else if (it != null) {
                    reloadPages()
                } else {
                    showError(this)
                }
            }
        } else {
            if (drawsBehindSystemBars() && !isInMultiWindowMode)
                (pager.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dpToPixelsInt(16)
            pager.setPaddingTop(dpToPixelsInt(24))
            items = more

            // Adds one page per ad in items order, so page position n binds items[n].
            for (ad in items) {
                addPage(Screen.TOUR_MORE_APPS)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Logs only real page changes, and the reported page number is 1-based.
        if (position != selectedPosition)
            Analytics.logEvent("Swiped more apps", mapOf("page" to (position + 1).toString()))

        super.onPageSelected(position)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        // Positions with no matching ad, such as the single fallback page, get no "item" argument.
        items.getOrNull(position)?.let { pageFragment.addArgs("item" to it.toJsonString()) }
    }

    /** Orders ads of [app] first, then Dorderio's when [app] is Fluer, then all others. */
    @Suppress("NAME_SHADOWING")
    class AppPriorityComparator<T>(val app: App) : Comparator<T> {
        /**
         * Rank 0 is the given app, 1 is DORDERIO only when the app is FLUER, and 2 is everything
         * else.
         */
        override fun compare(o1: T, o2: T): Int {
            // Any element that is not an OurAd throws ClassCastException.
            val o1 = o1 as OurAd
            val o2 = o2 as OurAd

            val o1priority =
                if (o1.app == app)
                    0
                else if (app == App.FLUER && o1.app == App.DORDERIO)
                    1
                else
                    2

            val o2priority =
                if (o2.app == app)
                    0
                else if (app == App.FLUER && o2.app == App.DORDERIO)
                    1
                else
                    2

            // A lower rank sorts first, and equal ranks compare as 0.
            return compareValues(o1priority, o2priority)
        }
    }

}
