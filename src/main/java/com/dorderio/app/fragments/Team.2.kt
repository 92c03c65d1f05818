package com.dorderio.app.fragments

import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.baseRequestJson
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.getLanguageCode
import com.dorderio.app.utilities.getUserEmail
import com.dorderio.app.utilities.reportErrorDetails
import com.dorderio.app.utilities.requestCreditsForAction
import com.dorderio.businesscards.R
import com.dorderio.core.util.changeVisibility
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showResToastOnLongClick
import com.dorderio.core.util.uiDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

abstract class Team : Search<Member> {

    inner class AddAndSearchUsersViewHolder(
        itemView: View,
        val isCompanyHolder: Boolean,
        private val isTeamHolder: Boolean
    ) : EditViewHolder(itemView) {

        private val etEmails: EditText = itemView.findViewById(R.id.etEmails)
        private val progressView: View = itemView.findViewById(R.id.progressView)

        fun invite(
            sharedWorkspaceId: Long,
            memberPermissions: JSONObject,
            emails: Collection<String>
        ) {
            // The whole invite runs in the fragment's lifecycle scope, so it is cancelled when the
            // fragment's lifecycle ends and later UI steps never run.
            this@Team.lifecycleScope.launch {
                val activeCompanyId = getActiveCompanyId()
                val languageCode = getLanguageCode()
                val url = if (isTeamHolder) "team/memberships" else
                    "brand/companies/$sharedWorkspaceId/memberships"
                // Invited members start with every granted permission switched off
                val permissions = if (isCompanyHolder) null else
                    JSONObject(memberPermissions.toString()).apply {
                        // Only keys whose value is true are rewritten, so every granted permission
                        // is copied as false while non-boolean or false entries stay as they are.
                        for (key in keys()) {
                            if (optBoolean(key))
                                put(key, false)
                        }
                    }
                // One request is sent per email, all batched together; batchCreateRequest holds
                // the per-email responses in the same order and wholeResult holds the status of
                // the batch itself.
                val (batchCreateRequest, wholeResult) = this@Team.repository.sendBatch(
                    JSONObject::class,
                    emails.map { email ->
                        Triple(
                            url,
                            MethodType.POST,
                            if (isCompanyHolder) {
                                // Company invites carry no permissions and list at most one
                                // project id, or an empty array when getProjectOf() returns null.
                                baseRequestJson().put("email", email)
                                    .put("extra_data", JSONObject().put("project_id",
                                        JSONArray().apply {
                                            getProjectOf()?.let { p -> put(p.projectId) }
                                        }
                                    ))
                            } else {
                                baseRequestJson().put("is_admin", false)
                                    .put("permissions", permissions)
                                    .put("details", JSONArray()
                                        .put(JSONObject()
                                            .put("type", BrandKitField.EMAIL.key)
                                            .put("content", email)
                                        )
                                        .apply {
                                            if (languageCode != null) put(JSONObject()
                                                .put("type", "language_code")
                                                .put("content", languageCode)
                                            )
                                        }
                                    )
                            }
                        )
                    }
                )

                // Members are parsed locally only when every email succeeded with a status other
                // than 226 and a member cache exists for the active company; otherwise the list is
                // reloaded from page 0 instead.
                val users = if (
                    isTeamHolder &&
                    wholeResult.status == 207 &&
                    Cache.companyMembers.containsKey(activeCompanyId) &&
                    batchCreateRequest.all { it.success && it.status != 226 }
                ) {
                    try {
                        val userEmail = getUserEmail()
                        batchCreateRequest.mapNotNull { apiResponse ->
                            apiResponse.result?.optJSONObject("data")?.parseMemberOf(activeCompanyId, userEmail)
                        }.also {
                            Cache.companyMembers[activeCompanyId]?.addAll(it)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        logThrowable(6, t)
                        null
                    }
                } else null

                // Switch to UI thread
                withContext(uiDispatcher) {
                    // Cache.companyMembers was already extended, so the adapter gets the same
                    // parsed members.
                    if (users != null) { // New members were parsed and cached
                        etEmails.setText(null)
                        // Removes two items starting at position 0 before the new members are
                        // added.
                        clear(0, 2)
                        addItems(users)
                    } else {
                        // A 207 batch in which any single invite hit a payment, precondition or
                        // rate limit is reported as a limit, even if other invites went through.
                        val httpLimitReached = wholeResult.status == 207 &&
                            batchCreateRequest.any {
                                it.status == HttpURLConnection.HTTP_PAYMENT_REQUIRED /*402*/ || // Payment Required
                                    it.status == HttpURLConnection.HTTP_PRECON_FAILED /*412*/ || // Precondition failed
                                    it.status == 429 // Too many requests
                            }

                        if (httpLimitReached) {
                            showResToastOnLongClick(R.string.please_try_again_soon)
                            loadPage(page = 0)
                            showEmpty()
                        } else if (
                            wholeResult.status == 207 &&
                            batchCreateRequest.all {
                                it.status == HttpURLConnection.HTTP_CREATED ||
                                    it.status == 226 ||
                                    it.status == HttpURLConnection.HTTP_CONFLICT
                            }
                        ) {
                            etEmails.setText(null)
                            loadPage(page = 0)
                            showEmpty()
                        } else if (wholeResult.retryable)
                            showResToastOnLongClick(R.string.please_check_your_connection)
                        else
                            activity?.requestCreditsForAction {
                                activity?.reportErrorDetails { obj ->
                                    obj
                                        .put("reason", "team_sharing_invitation_${batchCreateRequest.firstOrNull { it.status != HttpURLConnection.HTTP_CREATED }?.status ?: wholeResult.status}")
                                        .put("http_result", wholeResult.result)
                                }
                            }
                    }

                    // Runs on every branch, so the progress indicator is always hidden once the
                    // result is handled.
                    progressView.changeVisibility(View.GONE)
                }
            }
        }
    }
}
