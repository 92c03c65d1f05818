package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.allows
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.putInt2
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.withArgs
import org.json.JSONObject

abstract class PullOutTabsFragment : PagerScreenFragment() {

    var nestedScrollingLock = false

    var restrictions = newJsonObject()

    private var lastTab = firstPage

    /**
     * The saved tab is stored per pagingState; lastTab is the fallback until a tab has been saved
     * for that state.
     */
    override val lastPageIndex: Int
        get() = usagePrefs().getInt("prefsKeyLastTabFor_$pagingState", lastTab)

    override fun restoreSelectedPage(index: Int) {
        lastTab = index
    }

    /** Whether the restrictions allow [function]; the pickers add a page only for what is allowed. */
    fun hasRestriction(function: String) = restrictions.allows(function)

    /** Whether the tabs offer an add-page action; off unless a picker turns it on. */
    open fun canAddPage(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lock defaults to true when there are no arguments or the flag is absent.
        nestedScrollingLock = arguments?.getBoolean("cmdToggleNestedScrollingLock", true) ?: true
        if (arguments?.containsKey("argRestrictions") == true) {
            // Restrictions are passed as a JSON string; an unparseable value throws here.
            restrictions = JSONObject(ensureArguments().getString("argRestrictions")!!)
        }
    }

    private var pendingNestedScrollingLock: Boolean? = null

    open fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdToggleNestedScrollingLock" -> pendingNestedScrollingLock = event.flag!!
        }
    }

    override fun onPageSelected(position: Int) {
        // Analytics logs only a real tab change; selecting the current page again logs nothing.
        if (position != currentPosition) {
            val name = name!!
            // For example, a fragment named "Pull Out Images" logs "Switched Images tab".
            Analytics.logEvent("Switched ${name.removePrefix("Pull Out ")} tab", mapOf(
                "tab" to pages[position].title.toLowerCaseLocaleIndependent()
            ))
        }

        super.onPageSelected(position)

        // The selected tab is saved under the same key that lastPageIndex reads.
        usagePrefs().putInt2("prefsKeyLastTabFor_$pagingState", position)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        // Every bound page receives the current lock state and the serialized restrictions as
        // arguments.
        pageFragment.withArgs("cmdToggleNestedScrollingLock" to nestedScrollingLock, "argRestrictions" to restrictions.toString())

        // Pass the last received scrolling lock state on to the newly bound page
        pendingNestedScrollingLock?.let {
            // The event is delayed by 200 ms and only re-sent if a toggle has been received;
            // otherwise the bound page keeps the argument value.
            BusEvent("cmdToggleNestedScrollingLock", flag = it).postDelayed(200)
        }
    }

}
