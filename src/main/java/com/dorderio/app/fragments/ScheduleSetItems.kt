/*
 * Configures the schedule calendar range and empty state for a post list, and launches the unlock
 * scheduler flow.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.proAccessNotPersonalOnly
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.intentFor
import de.greenrobot.event.EventBus
import org.threeten.bp.LocalDate
import java.util.Date

fun Schedule.showUnlockSchedulerNow() {
    // setItemsOnUi uses this variant, so the unlock flow runs later through runDelayed rather than
    // inside the caller.
    runDelayed { showUnlockScheduler() }
}

fun Schedule.showUnlockScheduler() {
    EventBus.getDefault().post(DrawerItem.SCHEDULE)

    // The unlock activity's result returns under request code 6003.
    activity?.let { it.startActivityForResult(it.intentFor<UnlockSchedulerActivity>(), 6003) }
}

/**
 * Limits the calendar range for the given [items] and toggles the empty view and the schedule button.
 */
fun Schedule.setItemsOnUi(items: Collection<ScheduledPost>?) {
    val selectedDate = LocalDate.now().plusMonths(2L)

    // For example, a first post whose first time was yesterday sets the minimum to yesterday. A
    // future time, an empty list or null items all fall back to today.
    val firstDate = items?.firstOrNull()?.times?.firstOrNull()?.takeIf { it.before(Date()) }?.localDate ?: LocalDate.now()

    calendarView?.state()?.edit()?.apply {
        setMinimumDate(calendarDayOf(firstDate))
        setMaximumDate(calendarDayOf(selectedDate))
        commit()
    }

    // A null list skips the unlock path and falls through to the empty view handling.
    if (items != null && items.isEmpty() && !proAccessNotPersonalOnly())
        showUnlockSchedulerNow()
    else
        emptyView?.run {
            visibility =
                if (Cache.sessions?.isEmpty() == true) {
                    postEvent("cmdHideFab")
                    View.VISIBLE
                } else {
                    if (hasActiveView()) BusEvent("cmdShowFab", myPosts.button.schedulePost.key).postDelayed()
                    View.GONE
                }
        }

    // Decoration runs after the range is set, and for non-empty lists only.
    if (items?.isNotEmpty() == true) {
        decorateCalendar(items)
    }
}
