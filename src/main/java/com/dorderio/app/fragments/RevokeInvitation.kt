/*
 * Removes a team membership through a DELETE request, using the company or business API and path
 * depending on isCompanyMode. On success, or a 404, it drops the member from the cached member
 * list, recomputes the cached limit, refreshes the list and re-notifies every project whose
 * permissions match the member. On any other failure it re-checks the row's share checkbox and
 * shows a connection toast or a support-contact error dialog.
 */
package com.dorderio.app.fragments

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.WorkspaceUser
import com.dorderio.app.model.notifyProjectUpdated
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.utilities.Service
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.showErrorDialog
import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastResFromFragment
import org.json.JSONObject

suspend fun Team.revokeInvitation(item: WorkspaceUser) {
    val baseUrl = if (isCompanyMode) AppConfig.apiUrl else AppConfig.businessApiUrl
    val response = repository.sendRequest<JSONObject>(
        if (isCompanyMode) "team/memberships/${item.memberId}" else "brand/companies/${item.workspaceId}/memberships/${item.memberId}",
        env = baseUrl,
        method = MethodType.DELETE
    )

    // A 404 counts as success, so a membership already gone on the server is still removed
    // locally.
    if (response.success || response.status == 404) {
        // cachedLimit becomes null when the workspace has no cached members, when the company has
        // an account manager, or when defaultLimit equals baseMemberLimit() + 1; otherwise it
        // drops by one.
        Cache.cachedLimit = Cache.companyMembers[item.workspaceId]?.let { members ->
            members.removeAll { it.memberId == item.memberId }
            if (currentCompany()?.hasAccountManager != true)
                if (Cache.defaultLimit != Service.baseMemberLimit() + 1) Cache.cachedLimit?.minus(1) else null
            else null
        }

        notifyItemsChanged()

        if (item.isEligible()) {
            Cache.projectsByKey.asSequence().flatMap { it.value }.forEach {
                if (item.run { it.hasMatchingPermission() })
                    notifyProjectUpdated(activity, it, moveToTop = false)
            }

            if (item.run { project.hasMatchingPermission() })
                notifyProjectUpdated(activity, project!!, moveToTop = false)
        }
    } else {
        // Undoes the unchecked state in the row, since the revoke did not happen.
        recyclerView.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(item)))?.let { vh ->
            (vh as? Team.ViewHolder)?.shareCheckBox?.isChecked = true
        }

        if (response.status.isConnectionError)
            showToastResFromFragment(R.string.please_check_your_connection)
        else
            activity?.showErrorDialog {
                activity?.contactSupport {
                    // The reason carries the status code, so a 500 response gives
                    // "team_sharing_revoke_500".
                    it.put("reason", "team_sharing_revoke_${response.status}")
                    it.put("http_result", response.result)
                }
            }
    }
}
