/*
 * Gates sign-in on a company: if it isn't the current one or no details are cached, user details
 * and company are fetched together, and any error status ends in logout, either through a
 * team-switch prompt or a can't-sign-in dialog. Otherwise the company is selected and entered.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchAndSelectCompany
import com.dorderio.app.utilities.getCurrentCompanyId
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.promptSwitchTeam
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.multiplatform.data.core.util.asyncAll
import kotlin.jvm.internal.Ref

suspend fun SignIn.fetchMemberProfileAndProceed(companyId: Long, redirectUri: Uri?) {
    if (companyId != getCurrentCompanyId() || Cache.getDetails() == null) {
        val error = Ref.ObjectRef<Int?>()
        asyncAll(
            { fetchUserDetailsStatus(companyId, error) },
            { fetchCompanyStatus(companyId, error) }
        )

        // Either fetch may set this shared holder; when both fail, whichever wrote last supplies
        // the status shown.
        error.element?.let {
            if (promptSwitchTeam(activity)) {
                setFlowState("team", false)
                activity.setProgressVisibility(8)
                activity.logOut()
            } else {
                showCantSignInDialog(
                    "team",
                    it.toString(),
                    getString(getDefault(), "user_email"),
                    signInContext = signInContext,
                    onDismiss = { activity.logOut() }
                )
            }

            return
        }
    }

    fetchAndSelectCompany(activity, companyId, true)
    // With a redirect, progress is left as it is when enter is called.
    if (redirectUri == null) activity.setProgressVisibility(8)
    enter(redirectUri = redirectUri)
}
