package com.dorderio.app.activity.main

/**
 * Calling the instance runs schedule with the activity as receiver.
 */
class SchedulePostActivityCaptionPost(
    private val activity: SchedulePostActivity,
    private val caption: String,
    private val link: String,
    private val text: String
) {
    suspend operator fun invoke() {
        with(activity) {
            schedule(caption, link, text)
        }
    }
}
