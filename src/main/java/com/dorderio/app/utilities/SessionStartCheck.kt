/*
 * Runs first-launch handling, then prompts a signed-in user who has neither pro nor an active
 * trial, and refreshes their subscriptions and credit.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio

suspend fun checkSessionStart(firstActivity: Activity, isSignedIn: Boolean) {
    if (isFirstLaunch())
        handleFirstLaunch(firstActivity)

    if (isSignedIn && !isPro() && !isTrialActive()) {
        showSignedInPrompt(firstActivity)
        Dorderio.paymentRepository.getDetachedSubscriptions()
        Dorderio.repository.fetchCredit()
    }
}
