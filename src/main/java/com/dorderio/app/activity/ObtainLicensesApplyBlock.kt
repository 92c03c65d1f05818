/*
 * Decides the outcome after a role refresh: with the required role it shows indeterminate progress
 * and resubmits the parameters, and without it the original API failure is reported and progress
 * is hidden.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.utilities.hasRequiredRole
import org.json.JSONObject

class ObtainLicensesApplyBlock(
    val activity: TemplateAutomationActivity,
    val joParams: JSONObject,
    val placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>,
    val exception: ApiException
) {

    suspend fun execute() {
        if (hasRequiredRole()) {
            activity.showProgress(indeterminate = true)
            activity.submit(joParams, placeholdersWithDeferredLicensing)
        } else {
            // Reuses the failure from the first attempt, since no new request was made on this
            // path.
            activity.onRequestFailed(exception.response, joParams, placeholdersWithDeferredLicensing, exception.requestParams)
            activity.hideProgress()
        }
    }
}
