/*
 * Persists the last selected tab per tab group in user preferences and logs tab switches to
 * analytics. Each selection writes the position under a key built from tabGroupName; lastPageIndex
 * reads it back, falling back to the larger of lastTab and selectedTab.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.putInt
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import kotlin.math.max

abstract class PersistentPagerActivity : PagerActivity() {
    abstract val tabGroupName: String

    open var selectedTab: Int = 0

    private var lastTab = currentPosition

    override fun restoreSelectedPage(position: Int) {
        lastTab = position
    }

    override var lastPageIndex: Int
        get() = userPrefs().getInt("prefsKeyLastTabFor_$tabGroupName", max(lastTab, selectedTab))
        set(value) {
            // The setter only updates the fallback, so a stored preference still wins on read.
            lastTab = value
        }

    override fun onPageSelected(position: Int) {
        if (position != selectedPosition)
            Analytics.logEvent(
                "Switched $tabGroupName tab",
                mapOf("tab" to pages[position].name.toLowerCaseLocaleIndependent())
            )

        super.onPageSelected(position)

        userPrefs().putInt("prefsKeyLastTabFor_$tabGroupName", position)
    }
}
