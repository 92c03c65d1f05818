/*
 * Handles a workspaces load that ended without a subscription by reloading the team's items,
 * showing a no-subscription alert and cancelling the scope. Cancelling the alert finishes the
 * activity; confirming opens a purchase support flow. That flow's confirm callback adds the HTTP
 * status, the raw result and every existing workspace to the request JSON.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.showNoSubscriptionAlert
import com.dorderio.app.utilities.showSupportPurchase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

import org.json.JSONArray
import org.json.JSONObject

internal class WorkspacesResultHandler(
  private val team: Team,
  private val scope: CoroutineScope,
  private val response: UserDetailsResponse?,
  private val allWorkspaces: List<Company>
) {
  fun run() {
    team.reloadItems()
    team.activity?.showNoSubscriptionAlert("team_sharing_no_subscription", onCancel = { finishTeamActivity(team) },
        onConfirm = { showPurchaseForWorkspaces(team, response, allWorkspaces) })
    // The scope is cancelled as soon as the alert is shown, not when the user answers, so the
    // alert callbacks rely only on the captured team, response and workspace list.
    scope.cancel()
  }

  companion object {
    private fun finishTeamActivity(team: Team) {
      team.activity?.finish()
    }

    private fun showPurchaseForWorkspaces(
      team: Team,
      response: UserDetailsResponse?,
      allWorkspaces: List<Company>
    ) {
      team.activity?.showSupportPurchase(
          Support.PURCHASE,
          confirm = { json -> reportWorkspacesResult(response, allWorkspaces, json) })
    }

    // Adds the failed response and the user's existing workspaces to the support request
    private fun reportWorkspacesResult(
      response: UserDetailsResponse?,
      allWorkspaces: List<Company>,
      json: JSONObject
    ) {
      // Throws ClassCastException if response is null or not Success, so this path needs a Success
      // response.
      val success = response as UserDetailsResponse.Success
      json
          .put("http_status", success.result.status)
          .put("http_result", success.result.result?.toString())
          .put("existing_workspaces", JSONArray().also { array ->
            for (workspace in allWorkspaces) array.put(jsonObject()
                .put("id", workspace.companyId)
                .put("domain", workspace.domain)
                .put("subscription_plan", workspace.plan)
            )
          })
    }
  }
}
