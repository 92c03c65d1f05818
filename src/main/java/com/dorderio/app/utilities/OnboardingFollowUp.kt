package com.dorderio.app.utilities

import com.dorderio.app.sendCommand

/**
 * The user left the business onboarding without answering its welcome page (and onboarding is not complete): the
 * follow-up is logged with the [reason] the setup was opened for, and the screen now showing is told to offer it.
 */
fun showOnboardingFollowUp(reason: String) {
    Analytics.logEvent("Onboarding follow-up", mapOf("reason" to reason))
    sendCommand("cmdShowOnboardingFollowUp")
}
