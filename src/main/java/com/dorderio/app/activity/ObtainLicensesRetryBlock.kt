/*
 * Retries after a role failure by calling refreshUserData with an update-roles reason. The apply
 * step then decides whether to resubmit or to report the original exception.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.network.refreshUserData
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ObtainLicensesRetryBlock(
    private val activity: TemplateAutomationActivity,
    private val joParams: JSONObject,
    private val placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>,
    private val exception: ApiException
) {

    suspend fun execute() {
        activity.refreshUserData("update roles")
        // The apply step touches the activity's progress UI, so it runs on the main dispatcher.
        withContext(mainDispatcher()) {
            ObtainLicensesApplyBlock(activity, joParams, placeholdersWithDeferredLicensing, exception).execute()
        }
    }
}
