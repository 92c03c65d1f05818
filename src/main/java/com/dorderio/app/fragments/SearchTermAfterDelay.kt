/*
 * After 500 ms, stores the team's search term, then refreshes the list for pro teams or reloads
 * and notifies otherwise.
 */
package com.dorderio.app.fragments

import kotlinx.coroutines.delay

suspend fun searchTermAfterDelay(team: Team, query: String) = with (team) {
    delay(500L)
    setSearchTerm(query)

    if (team.isPro)
        refreshList()
    else
        reloadAndNotify()
}
