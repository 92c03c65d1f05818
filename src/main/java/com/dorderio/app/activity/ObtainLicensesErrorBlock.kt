/*
 * Routes failures from licensing deferred placeholders, and the first ApiException decides the
 * path. A 400 without the required role goes to the retry flow on the background dispatcher, and
 * any other API error is reported. If there is no ApiException, submission proceeds once images
 * are accessible.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.utilities.hasRequiredRole
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ObtainLicensesErrorBlock(
    private val errors: List<Throwable?>,
    private val activity: TemplateAutomationActivity,
    private val joParams: JSONObject,
    private val placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>
) {

    suspend fun execute() {
        // Nulls and non-API throwables are ignored when choosing the exception.
        val exception = (errors.firstOrNull { it is ApiException } as? ApiException)

        if (exception != null) {
            if (exception.response.status == 400 && !hasRequiredRole()) {
                withContext(backgroundDispatcher) {
                    ObtainLicensesRetryBlock(activity, joParams, placeholdersWithDeferredLicensing, exception).execute()
                }
            } else {
                activity.onRequestFailed(exception.response, joParams, placeholdersWithDeferredLicensing, exception.requestParams)
                activity.hideProgress()
            }
        } else {
            // Without sections it returns without submitting or hiding progress.
            val sections = activity.sections ?: return
            activity.submitWhenAllImagesAccessible(sections)
        }
    }
}
