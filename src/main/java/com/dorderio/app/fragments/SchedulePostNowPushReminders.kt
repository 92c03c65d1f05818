/*
 * Shares the scheduled post's image and text to each reminder target's network, using that
 * reminder's notification id. Any entry is skipped while the fragment has no activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.shareScheduledPost
import java.util.Date

suspend fun Schedule.postNowPushReminders(pushReminderIds: Map<Pair<SocialTarget, Date>, String>, scheduledPost: ScheduledPost) {
    for ((key, pushNotificationId) in pushReminderIds) {
        activity?.let { shareScheduledPost(it, key.first.network, scheduledPost.imageUrl, pushNotificationId, scheduledPost.text) }
    }
}
