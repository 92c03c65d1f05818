/*
 * Applies the outcome of a network refresh to the team screen, using lastErrorStatus to pick one
 * of three results before reloading the items.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.WorkspaceUser
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.utilities.showTeamSharingError
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.businesscards.R

import kotlin.jvm.internal.Ref

internal class RefreshFromNetworkResult(
  private val lastErrorStatus: Ref.ObjectRef<Int?>,
  private val team: Team,
  private val searchResult: Ref.ObjectRef<List<WorkspaceUser?>?>
) {
  fun run() {
    // A connection error shows a toast; another status, e.g. 500 if not a connection error, shows
    // key team_sharing_load_500; with no error, a null searchResult keeps the current items.
    if (lastErrorStatus.element != null && lastErrorStatus.element!!.isConnectionError) team.showToastResFromFragment(R.string.please_check_your_connection)
        else if (lastErrorStatus.element != null) team.activity?.showTeamSharingError("team_sharing_load_${lastErrorStatus.element}")
        else team.setItems(searchResult.element ?: team.getItemsOrNull())
    // Runs after every branch, so items reload even after an error.
    team.reloadItems()
  }
}
