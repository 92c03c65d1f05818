package com.dorderio.app.fragments

import android.view.View
import com.dorderio.businesscards.R
import org.json.JSONObject

/** The progress view of the add-and-search row, shown while an invite is being sent. */
internal val Team.AddAndSearchUsersViewHolder.startLoadingRoot: View
    get() = itemView.findViewById(R.id.progressMain)

/** Sends the invites to [emails] once the member permissions are known; nothing without a workspace. */
internal fun Team.AddAndSearchUsersViewHolder.continueWithMemberPermissions(
    workspaceId: Long?,
    memberPermissions: JSONObject,
    emails: List<String>
) {
    workspaceId?.let { invite(it, memberPermissions, emails) }
}
