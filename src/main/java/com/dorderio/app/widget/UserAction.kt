package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import com.dorderio.app.model.WorkspaceUser
import com.dorderio.businesscards.R
import com.dorderio.core.base.formattedString
import com.dorderio.core.fragment.TitledIconInfo

/**
 * The options [UserOptions] offers for a member of the team, posted as "cmdExecuteAction". A
 * member who has not joined yet ([WorkspaceUser.isEligible] false) can also be reached through
 * the invitation.
 */
enum class UserAction(override val titleRes: Int?, override val iconRes: Int) : TitledIconInfo {
    DELETE(R.string.remove_user, R.drawable.ic_delete_24dp) {
        override fun condition(user: WorkspaceUser) = true
    },
    COPY_LINK(R.string.copy_invitation_link, R.drawable.ic_content_copy_24dp) {
        override fun condition(user: WorkspaceUser) = !user.isEligible() && user.invitationLink != null
    },
    CONTACT(null, R.drawable.ic_outline_mail_outline_24px) {
        override val title: String?
            get() = formattedString(R.string.contact_s, userDisplayName)

        override fun condition(user: WorkspaceUser) = !user.isEligible() && user.email != null
    },
    REINVITE(R.string.resend_invitation, R.drawable.ic_refresh_24dp) {
        override fun condition(user: WorkspaceUser) = !user.isEligible()
    };

    override val icon: Drawable?
        get() = null

    override val title: String?
        get() = null

    /** Whether the option applies to [user]. */
    abstract fun condition(user: WorkspaceUser): Boolean

    companion object {
        /** The name of the member the options are shown for, used in the option titles. */
        var userDisplayName: String = ""
    }
}
