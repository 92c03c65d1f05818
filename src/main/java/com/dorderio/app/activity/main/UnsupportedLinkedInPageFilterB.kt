package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

/**
 * Predicate for filtering; true marks a target as an unsupported company page.
 */
private object UnsupportedLinkedInPageFilterB : (SocialTarget) -> Boolean {
    override fun invoke(target: SocialTarget) = SchedulePostActivity.isUnsupportedLinkedInCompanyPage(target)
}
