/*
 * Turns the server's reply to a create-project request into what the user sees. A 201 with a body
 * records any credit spending, caches the new project and files it in a folder, then hands it to
 * the caller's callback; every other reply leads to a support prompt, a template refresh, an
 * error, an upgrade screen or a retry dialog. Each handler holds all the arguments of one request,
 * so the retry dialog can reissue createProjectFromTemplate unchanged. It shares selectedId and
 * pendingId with TemplateActions, and these decide whether a 402 is met with a refresh or a
 * support prompt.
 */
package com.dorderio.app.fragments.template

import android.view.View

import androidx.lifecycle.lifecycleScope

import com.dorderio.app.AppConfig
import com.dorderio.app.postEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.SizeHolder
import com.dorderio.app.model.cacheJsonObject
import com.dorderio.app.model.addProjectToFolder
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.firestarterMessage
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.handleFailedRequest
import com.dorderio.app.utilities.parseProject
import com.dorderio.app.utilities.checkConnectivity
import com.dorderio.app.utilities.checkServerConnection
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.isPremiumUser
import com.dorderio.app.utilities.confirmCreditBalance
import com.dorderio.app.utilities.fetchCredits
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.businessId
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.userCredits
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.put
import com.dorderio.core.base.resString
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.debugString
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.showToastFromFragment
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.createAlertFromRes

import kotlinx.coroutines.isActive

import org.json.JSONObject

/**
 * Handles the response of [TemplateActions.createProjectFromTemplate]:
 *   - HTTP 201 — success path (credit bookkeeping, project caching, action callback)
 *   - HTTP 402 with a template id — three sub-paths:
 *       a) wasSubscribed && premium → subscription check
 *       b) premium (wasn't subscribed) → credit check
 *       c) free template → reload or contact support
 *   - any other failure → error report, retry dialog or contact support
 */
internal class CreateProjectFromTemplateHandler(
    private val premium: Boolean,
    private val usingCredit: Int,
    private val templateId: Long?,
    private val position: Int,
    private val actions: TemplateActions,
    private val folderId: Long,
    private val action: (Project?, String, Long) -> Unit,
    private val wasSubscribed: Boolean,
    private val item: SizeHolder,
    private val joParams: JSONObject,
    private val formatId: Long
) {

    /**
     * Called by createProjectFromTemplate when the HTTP response arrives.
     */
    suspend operator fun invoke(
        result: ApiResult<JSONObject>
    ) {
        // A 201 without a body also counts as failure, so the success code after this block can
        // read result.result directly.
        if (result.status != 201 || result.result == null) {
            // Once the fragment's lifecycle scope is no longer active, the reply is dropped and
            // the progress indicator is left as it is.
            if (!actions.fragment.lifecycleScope.isActive) {
                return
            }

            // A 402 gets its own handling only when a template id is known; a 402 without one
            // falls to the generic failure branch below.
            if (templateId != null && result.status == 402) {
                if (wasSubscribed && premium) {
                    // For a subscribed user, an insufficient balance ends in a generic error. With
                    // enough credits, a user who is still premium is reported and sent to support.
                    // Otherwise the subscription is treated as gone, and the user sees a toast and
                    // the upgrade screen.
                    actions.fragment.activity?.confirmCreditBalance { enoughCredits ->
                        actions.fragment.setMainProgressVisibility(View.GONE)
                        if (!enoughCredits) {
                            actions.fragment.showError()
                        } else {
                            if (isPremiumUser) {
                                error(Exception("Create project ${result.status} ${result.result.toString().firestarterMessage} while subscribed for template ${debugString(item)}"))
                                actions.fragment.activity?.contactSupport(
                                    "create_project_${result.status}_despite_subscription",
                                    messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                                )
                            } else {
                                actions.fragment.showToastResFromFragment(R.string.you_have_no_active_subscriptions)
                                actions.fragment.activity?.showUpgrade("Pick premium template")
                            }
                        }
                    }
                } else if (premium) {
                    // Premium template without a subscription: the credit count is reloaded and
                    // compared with usingCredit in onCreditsLoaded.
                    actions.fragment.activity?.fetchCredits { credits ->
                        onCreditsLoaded(actions, usingCredit, result, templateId, item, credits)
                    }
                } else if (templateId != actions.selectedId && templateId != actions.pendingId) {
                    actions.fragment.setMainProgressVisibility(View.GONE)
                    val msg = "Create project ${result.status} ${result.result.toString().firestarterMessage}"
                    error(Exception(msg))

                    // Marking the template as selected before refreshing means that a second 402
                    // for the same id matches selectedId and goes to the contact-support branch
                    // instead of refreshing again.
                    actions.selectedId = templateId
                    actions.onRefresh()
                } else {
                    actions.fragment.setMainProgressVisibility(View.GONE)
                    val msg = "Create project ${result.status} ${result.result.toString().firestarterMessage} for free template ${debugString(item)}"
                    error(Exception(msg))
                    actions.fragment.activity?.contactSupport(
                        "create_project_${result.status}_for_free_template",
                        messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                    )
                }
            } else {
                // When handleFailedRequest returns true, this branch does nothing more, and that
                // includes not hiding the progress indicator.
                val ignore = actions.fragment.activity.handleFailedRequest()

                if (!ignore) {
                    val recoverable = result.recoverable
                    val action = "create_project_${result.status}"
                    // Recoverable failures are logged at level 5, others at level 6, with the
                    // request parameters in the message.
                    logThrowable(
                        if (recoverable) 5 else 6,
                        Exception("Could not create project with template $joParams: ${result.status} - ${result.result.toString().firestarterMessage}")
                    )

                    // A recoverable failure while hasMore() is true gets a support offer. A
                    // recoverable failure otherwise gets a retry dialog. A non-recoverable one
                    // goes straight to contact support.
                    if (recoverable && actions.hasMore()) {
                        actions.fragment.setMainProgressVisibility(View.GONE)
                        actions.fragment.activity?.offerSupport(
                            action,
                            resString(R.string.please_check_your_connection)
                        )
                    } else if (recoverable) {
                        // The alert lambda receives the builder as this, which showRetryDialog
                        // uses to attach its buttons; the labelled this selects the callback field
                        // rather than the local action string.
                        actions.fragment.createAlertFromRes(R.string.please_check_your_internet_connection_and_try_again) {
                            showRetryDialog(actions, action, position, item, templateId, formatId, premium, usingCredit, joParams, this@CreateProjectFromTemplateHandler.action, this)
                        }.showSafely()
                    } else {
                        actions.fragment.setMainProgressVisibility(View.GONE)
                        actions.fragment.activity?.contactSupport(
                            action,
                            messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                        )
                    }
                }
            }

            // Without this return, a failed result would run on into the success code.
            return
        }

        // Credits are deducted locally only when a premium template actually consumed some; the
        // template is then marked unlocked so its row can be redrawn.
        if (premium && usingCredit > 0 && templateId != null) {
            Cache.unlockedTemplateIds.add(templateId)
            // A position of -1 means there is no list row to refresh.
            if (position > -1) {
                actions.notifyItemChanged(position)
            }
            // The stored balance is clamped at zero: with 3 credits and usingCredit 5 it stores 0,
            // not -2. The posted event then announces the change.
            defaultPrefs().put("prefsKeyCredit", Math.max(0, userCredits() - usingCredit))
            "cmdNotifyCreditChanged".postEvent()
        }

        // getString throws if encoded_id is absent, so a 201 body without it aborts the handler
        // before the callback runs.
        val id = result.result.getString("encoded_id")
        // When parseProject returns null, nothing is cached or filed, but the callback below still
        // receives the id with a null project.
        val project = parseProject(result.result, version = 7)?.apply {
            createdWithoutOpening = true
        }
        project?.let {
            // The body is cached under the design link built from the business id and encoded id,
            // for example companies/12/designs/abc for business 12 and id abc.
            val link = AppConfig.businessApiUrl + "brand/companies/%1\$s/designs/%2\$s".format(businessId(), id)
            cacheJsonObject(link, result.result)
            addProjectToFolder(actions.fragment.activity, it, folderId)
        }

        // The callback fires only while the view is active and the toolbar activity reports
        // running; otherwise the project stays cached and filed but is not handed on.
        if (actions.fragment.hasActiveView) {
            val hadListener = (actions.fragment.toolbarActivity?.running ?: false)
            if (hadListener)
                action(project, id, folderId)
        }

        // Progress is hidden last, after the callback has run.
        actions.fragment.setMainProgressVisibility(View.GONE)
    }

    companion object {
        /**
         * Null credits mean the load failed and a generic error is shown. Fewer credits than
         * needed gets a report and a toast: usingCredit 3 with 2 credits ends there. With enough
         * credits, a template already selected or pending is sent to support, and any other
         * template is selected and the list refreshed.
         */
        fun onCreditsLoaded(actions: TemplateActions, usingCredit: Int, result: ApiResult<*>, templateId: Long?, item: SizeHolder, newCredits: Int?) {
            actions.fragment.setMainProgressVisibility(View.GONE)

            if (newCredits == null)
                actions.fragment.showError()
            else {
                if (newCredits < usingCredit) {
                    val msg = "Create project ${result.status} ${result.result.toString().firestarterMessage}, not enough credits"
                    error(Exception(msg))
                    actions.fragment.showToastFromFragment("${resString(R.string.terrible_failure)}\n${resString(R.string.please_try_again_soon)}")
                } else if (templateId == actions.selectedId || templateId == actions.pendingId) {
                    val msg = "Create project ${result.status} ${result.result.toString().firestarterMessage} with $newCredits credits for template ${debugString(item)}"
                    error(Exception(msg))
                    actions.fragment.activity?.contactSupport(
                        "create_project_${result.status}_despite_enough_credits",
                        messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                    )
                } else {
                    actions.selectedId = templateId
                    actions.onRefresh()
                }
            }
        }

        /**
         * Adds a Retry button that checks connectivity, then server reachability, before reissuing
         * the same request with the original callback. setRetried(true) is called whatever the
         * server check returns.
         */
        private fun showRetryDialog(actions: TemplateActions, action: String, position: Int, item: SizeHolder, templateId: Long?, formatId: Long, premium: Boolean, usingCredit: Int, joParams: JSONObject, cb: (Project?, String, Long) -> Unit, builder: AlertBuilder<*>) {
            builder.positiveButton(R.string.retry) { _ ->
                actions.fragment.setMainProgressVisibility(View.VISIBLE)
                actions.fragment.activity?.checkConnectivity { hasInternet ->
                    if (hasInternet) {
                        actions.fragment.activity?.checkServerConnection { restored ->
                            actions.setRetried(true)

                            if (!restored) {
                                actions.fragment.setMainProgressVisibility(View.GONE)
                                actions.fragment.activity?.offerSupport(action, resString(R.string.please_check_your_connection))
                            } else {
                                // The request is reissued only if the fragment's view still
                                // exists; otherwise the progress indicator is simply hidden.
                                if (actions.fragment.hasActiveView)
                                    actions.createProjectFromTemplate(position, item, templateId, formatId, premium, usingCredit, joParams, cb)
                                else
                                    actions.fragment.setMainProgressVisibility(View.GONE)
                            }
                        }
                    } else {
                        // Without internet access, the server check is skipped and only a toast is
                        // shown.
                        actions.fragment.setMainProgressVisibility(View.GONE)
                        actions.fragment.showToastResFromFragment(R.string.please_check_your_connection)
                    }
                }
            }
            builder.setCancelButton { }
            // Progress is hidden while the dialog is showing; pressing Retry makes it visible
            // again.
            actions.fragment.setMainProgressVisibility(View.GONE)
        }
    }
}
