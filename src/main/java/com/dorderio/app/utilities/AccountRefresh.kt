package com.dorderio.app.utilities

import android.app.Activity

/** Reloads the signed-in user's details (validation, credit balance) in the background. */
fun refreshUserDetails(activity: Activity?) = fetchUserStatus(activity) { }

/**
 * Reloads the credit balance that the user's incentives (such as validating the e-mail) fund, so
 * a reward just earned shows.
 */
fun refreshUserIncentives(activity: Activity?) = activity.fetchCredits { }
