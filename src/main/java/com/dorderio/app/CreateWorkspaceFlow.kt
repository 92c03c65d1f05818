/*
 * Checks an optional industry from the JSON payload against the cached industry list. It then
 * either opens workspace creation for that industry or redirects to the upgrade target, as
 * usageCheck decides. An industry that cannot be matched only shows an error toast.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.openWithArgs
import com.dorderio.app.utilities.toastError
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.optStringOrNull
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun createWorkspaceFlow(
        reason: String,
        data: JSONObject,
        context: Context
) {
    // Both branches use this text, so the creation screen and the upgrade redirect get the same
    // reason.
    val createWorkspaceReason = "Create workspace from $reason"

    val workspace = data.optStringOrNull("industry")

    // The list is requested only when an industry is given and none is cached, and
    // Cache.industries is read again below.
    if (workspace != null && Cache.industries == null)
        Dorderio.repository.getRootIndustryOptions("en")

    val categories = Cache.industries

    // A null industry skips the check; otherwise a missing list or no matching subDomain leads to
    // the toast.
    if (workspace != null && (categories == null || withContext(defaultDispatcher) {
                noIndustryMatches(categories, workspace)
            })) {
        context.toastError()
    } else {
        val shouldUpgrade = withContext(ioDispatcher()) {
            usageCheck()
        }

        // True opens the creation screen with the industry and reason; false redirects to upgrade.
        if (shouldUpgrade) {
            context.openWithArgs(
                    currentUserId(),
                    "argCreateWorkspaceFlow" to true,
                    "argOnboardingWorkspaceForCustomization" to workspace,
                    "argReason" to createWorkspaceReason
            )
        } else {
            RedirectTarget.UPGRADE.open(
                    context,
                    createWorkspaceReason,
                    "business$workspace"
            )
        }
    }
}
