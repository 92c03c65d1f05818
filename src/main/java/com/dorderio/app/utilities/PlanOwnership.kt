package com.dorderio.app.utilities

import com.dorderio.app.network.model.UserDetailsResponse

/**
 * Who pays for the user's plan. On the new platform the user pays for it when there are
 * subscriptions of their own; on the old one the subscription info names the plan's owner ("0" for
 * a plan the user was invited to, null until it is fetched) and the plans the user was invited to.
 */
fun paysOwnPlan(): Boolean = !detachedSubscriptions.isNullOrEmpty()

fun planOwnerId(): String? = userPrefs().getString("prefsKeyPlanOwnerId", null)

fun invitedPlans(): Set<String> = userPrefs().getStringSet("prefsKeyInvitedPlans", null).orEmpty()

/**
 * Fetches the user's details again from the server (each call does, [force] or not); the subscription info arrives
 * with them and is stored as they are read. The lists the app keeps (formats, templates, projects) stay: the plan
 * does not change them.
 */
suspend fun com.dorderio.app.network.Repository.refreshSubscriptionInfo(force: Boolean): UserDetailsResponse =
    com.dorderio.app.Dorderio.userRepository.fetchUserDetails()

fun UserDetailsResponse.isSuccessful(): Boolean = this is UserDetailsResponse.Success
