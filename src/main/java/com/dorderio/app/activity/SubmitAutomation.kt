/*
 * Submits a content automation request for the current automation type and acts on the response. A
 * 201 reply that carries an id is recorded as a pending design request, and the WebSocket pinger
 * is subscribed to it. Workspace automations then store the company id for that request, clear the
 * new-user flag, refresh roles if the user was locked, and open onboarding progress on the main
 * dispatcher. Any other status removes the temporary pending entry, cancels the progress
 * notification and hands the failure to global or per-request handling on the main dispatcher.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.network.refreshUserData
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.addOrUpdatePendingDesignRequest
import com.dorderio.app.utilities.handleGlobalFailure
import com.dorderio.app.utilities.isUnlocked
import com.dorderio.app.utilities.onUnlocked
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.putLong2
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun TemplateAutomationActivity.submitAutomation(
    joParams: JSONObject,
    n: NotificationManager,
    placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>
) {
    val r = repository.createContentAutomation(getAutomationType(), joParams, companyId)

    if (r.status == 201) {
        // A 201 without a result body or an id returns silently, with no flag, request or
        // subscription recorded.
        val data = r.result ?: return

        val id = data.getStringOrNull("id") ?: return

        // Set before the request is stored and the pinger subscribes, so the activity already
        // reports creation as in progress.
        autoCreateInProgress = true
        val pendingRequest = PendingDesignRequest(id, getAutomationType())

        if (getAutomationType() == AutomationType.WORKSPACE)
            pendingRequest.companyId = workspaceCompanyId

        addOrUpdatePendingDesignRequest(pendingRequest)
        PendingDesignWsPinger.subscribe(this)

        // Template and collection automations stop here; only workspaces go on to onboarding.
        if (getAutomationType() != AutomationType.WORKSPACE)
            return

        // The key is per request, so id "abc" stores the workspace company id under
        // "prefsKeyCompanyIdFor_abc".
        getDefault().putLong2("prefsKeyCompanyIdFor_$id", workspaceCompanyId)
        userPrefs().putBoolean2("prefsKeyNew", false)

        // Captured before the refresh so that a change from locked to unlocked can be detected
        // afterwards.
        val wasLocked = !isUnlocked()

        if (wasLocked)
            refreshUserData("update roles")

        withContext(mainDispatcher()) {
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra("argOnboardingWorkspaceForCustomization", workspaceId)
            )

            // onUnlocked fires only when the role refresh turned a locked user into an unlocked
            // one.
            if (wasLocked && isUnlocked()) {
                onUnlocked(true)
            }

            // Request code 9201 lets the onboarding progress result be matched when it returns.
            startActivityForResult(
                createIntent(
                    this@submitAutomation,
                    BusinessOnboardingProgressActivity::class.java,
                    "argCompanyId" to workspaceCompanyId,
                    "argOnboardingWorkspaceForCustomization" to workspaceId
                ),
                9201
            )
        }
    } else {
        // Drops the placeholder request recorded before the call, before the failure is reported.
        TemplateAutomation.removePendingDesignRequest("###TEMP###")

        // The progress notification is keyed by the id of the automated item
        val notificationId = when (getAutomationType()) {
            AutomationType.TEMPLATE -> templateId
            AutomationType.COLLECTION -> campaignId
            AutomationType.WORKSPACE -> workspaceCompanyId
        }
        // The same id is used to cancel, so the in-progress notification is gone before the
        // failure is reported.
        n.cancel(notificationId.toInt())

        withContext(mainDispatcher()) {
            // When global handling takes the failure, progress is only hidden and onRequestFailed
            // is skipped.
            if (handleGlobalFailure()) {
                setProgressVisibility(8)
            } else {
                onRequestFailed(r, joParams, placeholdersWithDeferredLicensing, joParams)
            }
        }
    }
}
