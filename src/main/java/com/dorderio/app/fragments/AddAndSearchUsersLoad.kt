/*
 * Fetches user details without membership and, on success with cached member permissions, lets the
 * view holder continue. A connection-error status only shows a toast. Any other failure, or a
 * success with no cached permissions, shows an error with a support option. The private helpers
 * fill the support JSONObject with a reason built from the status, plus an http_result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.showErrorWithSupport
import com.dorderio.businesscards.R
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.showToastResFromFragment
import org.json.JSONObject

/**
 * Status 500 yields the reason team_sharing_load_500, and a null status yields
 * team_sharing_load_null.
 */
private fun logLoadFailure(integer: Int?, response: UserDetailsResponse, obj: JSONObject) {
    obj.put("reason", "team_sharing_load_$integer")
        .put("http_result", (response as? UserDetailsResponse.Fail)?.errorResult)
}

private fun logLoadSuccess(response: UserDetailsResponse, obj: JSONObject) {
    // The cast assumes Success, which holds because only the success branch reaches this helper.
    obj.put("reason", "team_sharing_load_${(response as UserDetailsResponse.Success).result.status}")
        .put("http_result", response.result.result)
}

private fun Team.showLoadSuccess(response: UserDetailsResponse) {
    activity?.contactSupport { logLoadSuccess(response, it) }
}

private fun Team.showLoadFailure(integer: Int?, response: UserDetailsResponse) {
    activity?.contactSupport { logLoadFailure(integer, response, it) }
}

suspend fun Team.loadUserDetails(
    holder: Team.AddAndSearchUsersViewHolder,
    workspaceId: Long?,
    emailsWithoutMembers: List<String>
) {
    val response = userRepository.fetchUserDetails(fetchMembership = false)
    if (response is UserDetailsResponse.Success) {
        val memberPermissions = Cache.getMemberPermissions()

        if (memberPermissions != null)
            holder.continueWithMemberPermissions(workspaceId, memberPermissions, emailsWithoutMembers)
        else {
            with (holder) { startLoadingRoot.applyVisibility(8) }
            activity?.showErrorWithSupport { showLoadSuccess(response) }
        }
    } else {
        val errorResult = (response as? UserDetailsResponse.Fail)?.errorResult
        val integer = errorResult?.status
        if (integer?.isConnectionError == true)
            showToastResFromFragment(R.string.please_check_your_connection)
        else
            activity?.showErrorWithSupport { showLoadFailure(integer, response) }

        // Runs after both failure paths, whichever message was shown.
        with (holder) { startLoadingRoot.applyVisibility(8) }
    }
}
