/*
 * Reloads the activity only when its emptiness differs from the captured wasEmpty, then rebuilds
 * the options menu in every case.
 */
package com.dorderio.app.activity.main

class SetItemsRefresh(private val wasEmpty: Boolean, private val activity: SchedulePostActivity) {
    suspend operator fun invoke() {
        if (wasEmpty != activity.isEmpty())
            activity.reload()

        activity.invalidateOptionsMenu()
    }
}
