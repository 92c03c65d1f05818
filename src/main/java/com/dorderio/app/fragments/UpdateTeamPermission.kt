/*
 * Sends the server request that shares or unshares a project with a workspace user when a team
 * checkbox changes, then brings local state and the list in line with it. Users go through the
 * project permission endpoints when Team.isCompanyOf is false or the user is eligible, and through
 * the team membership endpoints otherwise. Each branch yields the response, or null, paired with a
 * flag saying whether local state was updated. When the flag is false, the checkbox is flipped
 * back and the user sees either a connection toast or an error offering support, whose request
 * carries a reason built from the attempted change.
 */
package com.dorderio.app.fragments

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPermission
import com.dorderio.app.model.WorkspaceUser
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.showErrorWithSupport
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.activity
import com.dorderio.core.util.showToastResFromFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens the support flow from the holder's activity and lets putRequestReason fill in the JSON it
 * supplies.
 */
private fun Team.trackPermissionChange(holder: Team.ViewHolder, isChecked: Boolean, response: ApiResponse<*>?, item: WorkspaceUser) {
    holder.recycler?.activity?.contactSupport { json -> putRequestReason(isChecked, response, item, json) }
}

private fun Team.putRequestReason(isChecked: Boolean, response: ApiResponse<*>?, item: WorkspaceUser, json: JSONObject) {
    // The reason joins the direction with the HTTP status or a fallback: unchecking with no
    // existing permission and no request sent gives "team_sharing_remove_missing_permission",
    // while a failed add with status 500 gives "team_sharing_add_500".
    json.put("reason", "team_sharing_${if (isChecked) "add" else "remove"}_" +
            if (response != null)
                response.status.toString()
            else if (Team.isCompanyOf(this) && !item.isEligible())
                "missing_json"
            else
                "missing_permission"
    )

    if (response != null)
        json.put("http_result", response.result)
}

suspend fun Team.updateTeamPermission(
        item: WorkspaceUser,
        inviteProjectIds: List<String>?,
        isChecked: Boolean,
        project: Project,
        holder: Team.ViewHolder,
        existingPermission: ProjectPermission?
) {
    // The destructured pair carries the response (null when no request is sent) and whether the
    // local state changed.
    val (response, permissionsUpdated) = if (!Team.isCompanyOf(this) || item.isEligible()) {
        if (isChecked) {
            val response = repository.sendRequest<ProjectPermission>(
                    "brand/companies/%1\$s/designs/%2\$d/permissions".format(companyId, project.id),
                    ProjectPermission(userIdInCompany = item.userIdInCompany, userId = item.userId, type = "shared").toJson().apply {
                        // When there is no userIdInCompany, the userId is also sent under "user".
                        if (item.userIdInCompany == null)
                            item.userId?.let { put("user", it) }
                    }.toJsonRequestBody(),
                    AppConfig.apiBaseUrl,
                    method = MethodType.POST
            )

            // A 409 is not treated as a failure; the permissions are fetched again instead, and
            // the second value of that result becomes the flag.
            if (response.status != 409) {
                val permission = response.result
                if (permission != null) {
                    project.permissions?.add(permission)
                    (holder.recycler?.activity).cacheProject(project)
                    Pair(response, true)
                } else
                    Pair(response, false)
            } else // Conflict: reload the permissions instead
                Pair(response, fetchPermissions().second)
        } else if (existingPermission != null) {
            val response = repository.sendRequest<JSONObject>(
                    "brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d".format(companyId, project.id, existingPermission.id),
                    null,
                    AppConfig.apiBaseUrl,
                    method = MethodType.DELETE
            )

            // A 404 counts as success, so the local permission is removed even when the server no
            // longer has it.
            if (response.success || response.status == 404) {
                project.permissions?.remove(existingPermission)
                (holder.recycler?.activity).cacheProject(project)
                Pair(response, true)
            } else
                Pair(response, false)
        } else
            Pair(null, false)
    } else {
        // The new id list is computed now but stored only after success; a null list stays null.
        // For example, ["a"] with "b" checked becomes ["a","b"], and unchecking "a" gives [].
        val projectIds = inviteProjectIds?.let {
            if (isChecked) it + project.encodedId else it - project.encodedId
        }

        val response = if (!isChecked) {
            repository.sendRequest<JSONObject>(
                    "team/memberships/%s/collaboration".format(item.memberId),
                    jsonObject().put("project_id", project.encodedId).toJsonRequestBody(),
                    AppConfig.teamApiBaseUrl,
                    method = MethodType.DELETE
            )
        } else {
            // Adding sends extra_data.project_id as a one-element array holding this project's
            // encoded id.
            repository.sendRequest<JSONObject>(
                    "team/memberships/%s".format(item.memberId),
                    jsonObject().put("extra_data", JSONObject().put("project_id", JSONArray().put(project.encodedId))).toJsonRequestBody(),
                    AppConfig.teamApiBaseUrl,
                    method = MethodType.PUT
            )
        }

        // Only on success are inviteProjectIds replaced and the row refreshed through updateItem.
        if (response.success) {
            item.inviteProjectIds = projectIds
            this.updateItem(item)
            Pair(response, true)
        } else
            Pair(response, false)
    }

    // Finds the holder now showing the item from its index in items rather than reusing the holder
    // passed in, and sets its box to the opposite of isChecked.
    if (!permissionsUpdated) {
        // Revert the checkbox to its previous state
        (holder.recycler?.recyclerView?.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(item))) as? Team.ViewHolder)?.shareCheckBox?.isChecked = !isChecked

        // Statuses that isNetworkError accepts get a toast; any other failure, including no
        // response, shows the error dialog with support.
        if (response != null && isNetworkError(response.status))
            holder.recycler?.fragment?.showToastResFromFragment(R.string.please_check_your_connection)
        else
            holder.recycler?.activity?.showErrorWithSupport { trackPermissionChange(holder, isChecked, response, item) }
    }
}
