/*
 * Shows an options dialog for one workspace user. onCreate reads the company and member ids from
 * the arguments and resolves the user from Cache, falling back to a bare WorkspaceUser. It lists
 * only the UserAction values whose condition accepts that user. A click posts a "cmdExecuteAction"
 * bus event carrying the chosen action and the member id, then closes the dialog. getItemsOrNull
 * reads the lateinit user, so it must not run before onCreate.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.WorkspaceUser
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.applySpacing

class UserOptions : OptionsDialogFragment<UserAction>() {
    override val name = "User Options"

    lateinit var user: WorkspaceUser

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        BusEvent("cmdExecuteAction", payload = item, itemId = user.memberId).postDelayed()
        dismiss()
    }

    override fun getItemsOrNull() = UserAction.values().filter { it.condition(user) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments default to 0L.
        val companyId = arguments?.getLong("argCompanyId") ?: 0L
        val userId = arguments?.getLong("argUserId") ?: 0L

        user = Cache.companyUsers[companyId]?.firstOrNull { it.memberId == userId } ?:
                WorkspaceUser(userId, companyId)

        // Nickname if set, else the e-mail
        val email = user.name ?: user.email ?: ""
        // This is shared state on UserAction, so whichever dialog ran onCreate last decides the
        // name. If both name and email are null, it becomes an empty string.
        UserAction.userDisplayName = email
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.applySpacing(PADDING_DP.dpToPixelsInt)
    }

    companion object {
        const val PADDING_DP = 8
    }
}
