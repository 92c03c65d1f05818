/*
 * Gathers everything a template-automation screen needs, then parses the fetched JSON into
 * sections and hands them to the activity on the main dispatcher. One primary loader is chosen by
 * automation type and writes the response status and JSON into the shared Ref holders. Optional
 * loaders for assets, user details and placeholder assets run only when their flag says they are
 * not loaded yet. Loaders report failure by throwing, and parsing starts only after asyncAll
 * returns, because it reads joData.element as written by the primary loader.
 */
package com.dorderio.app.activity

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.multiplatform.data.core.util.asyncAll
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("IfThenToElvis")
class FetchDataAction(
    private val automationType: AutomationType,
    private val contentAssetsLoaded: Boolean,
    private val userDetailsLoaded: Boolean,
    private val userPlaceholderAssetsLoaded: Boolean,
    private val activity: TemplateAutomationActivity,
    private val placeholderResponseStatus: Ref.IntRef,
    private val joData: Ref.ObjectRef<JSONObject>
) {
    suspend operator fun invoke() {
        // A null entry means that loader is skipped. The returned errors are only checked for
        // emptiness, so one failing loader is enough to show the error and skip parsing.
        val errors = asyncAll(
            when (automationType) {
                AutomationType.TEMPLATE -> suspend { loadTemplate(activity, placeholderResponseStatus, joData) }
                AutomationType.COLLECTION -> suspend { loadCampaign(activity, placeholderResponseStatus, joData) }
                AutomationType.WORKSPACE -> suspend { loadCompany(activity, placeholderResponseStatus, joData) }
            },
            if (!contentAssetsLoaded || isCompanyMember()) suspend { loadAssets(activity) } else null,
            if (!userDetailsLoaded) suspend { loadUserDetails(activity) } else null,
            if (!userPlaceholderAssetsLoaded) suspend { loadPlaceholderAssets(activity) } else null
        )

        if (errors.isNotEmpty()) {
            showError(activity, placeholderResponseStatus, automationType)
            return
        }

        var error: Throwable? = null
        try {
            val sections = activity.parseSections(joData.element)

            // A null parse result clears any sections already on the activity rather than leaving
            // them stale.
            if (sections == null)
                withContext(mainDispatcher()) { activity.clearSections() }
            else {
                // && binds tighter than ||, so the company fetch is skipped when there is no MLS
                // section, the user is not a company member, or both MLS fields are already set.
                // For example, a member with an MLS section and null mlsTitleFields goes to the
                // else branch.
                if (sections.none { it.type == TemplatePlaceholdersGroupType.MLS } || !isCompanyMember() || currentCompany()?.mlsSearchTypes != null && currentCompany()?.mlsTitleFields != null) {
                    withContext(mainDispatcher()) { activity.applySectionsFallback(sections) }
                } else {
                    // The company's MLS fields are missing, so fetch the company first
                    val c = activity.repository.fetchCompany().second

                    // Only the second element of fetchCompany's pair is passed on, together with
                    // the parsed sections.
                    withContext(mainDispatcher()) { activity.applySectionsWithCompany(c, sections) }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a fetch
            // error.
            throw e
        } catch (e: Throwable) {
            error = e
            logThrowable(6, e)
        }

        // This is reached only when parsing or applying sections failed, since loader errors
        // already returned above.
        if (error != null) {
            showError(activity, placeholderResponseStatus, automationType)
        }
    }
}

/**
 * Status is stored before the null check, so showFetchError can read it even when the template
 * body is missing.
 */
internal suspend fun loadTemplate(
    activity: TemplateAutomationActivity,
    placeholderResponseStatus: Ref.IntRef,
    joData: Ref.ObjectRef<JSONObject>
) {
    activity.repository.api.fetchTemplate(
        activity.templateId,
        true,
        activity.projectId
    ).let {
        placeholderResponseStatus.element = it.status
        // The cast throws ClassCastException for a non-JSONObject result, which asyncAll also
        // counts as a failure.
        joData.element = it.result as JSONObject? ?: throw IllegalStateException("No template found")
    }
}

/**
 * Follows the same pattern as loadTemplate, keyed by campaignId.
 */
internal suspend fun loadCampaign(
    activity: TemplateAutomationActivity,
    placeholderResponseStatus: Ref.IntRef,
    joData: Ref.ObjectRef<JSONObject>
) {
    activity.repository.api.fetchCampaign(
        activity.campaignId,
        true,
        activity.projectId
    ).let {
        placeholderResponseStatus.element = it.status
        joData.element = it.result as JSONObject? ?: throw IllegalStateException("No campaign found")
    }
}

/**
 * Unlike the other primary loaders, this one passes no project id.
 */
internal suspend fun loadCompany(
    activity: TemplateAutomationActivity,
    placeholderResponseStatus: Ref.IntRef,
    joData: Ref.ObjectRef<JSONObject>
) {
    activity.repository.api.fetchCompany(
        activity.workspaceId,
    ).let {
        placeholderResponseStatus.element = it.status
        joData.element = it.result as JSONObject? ?: throw IllegalStateException("No company found")
    }
}

/**
 * The fetched assets are discarded here, and only the success flag decides failure.
 */
internal suspend fun loadAssets(activity: TemplateAutomationActivity) {
    activity.repository.api.fetchAssetsWithoutPagination(
        activity.brandKitContext,
        BrandKitAssetType.CONTENT
    ).let {
        if (!it.success)
            throw IllegalStateException("No assets found")
    }
}

/**
 * Only the presence of a result is checked, and its value is discarded.
 */
internal suspend fun loadPlaceholderAssets(activity: TemplateAutomationActivity) {
    activity.repository.api.fetchUserPlaceholderAssets().result
        ?: throw IllegalStateException("No user placeholder assets found")
}

internal suspend fun loadUserDetails(activity: TemplateAutomationActivity) {
    activity.userRepository.fetchUserDetails().let {
        // A subtype that is neither Fail nor Success also throws, because the safe cast yields
        // null.
        if (it is UserDetailsResponse.Fail || (it as? UserDetailsResponse.Success)?.result?.result == null) {
            throw IllegalStateException("No user details found")
        }
    }
}

/**
 * Passes the Ref itself, so the activity sees whatever status the primary loader last wrote.
 */
private suspend fun showError(
    activity: TemplateAutomationActivity,
    placeholderResponseStatus: Ref.IntRef,
    automationType: AutomationType
) = withContext(mainDispatcher()) {
    activity.showFetchError(placeholderResponseStatus, automationType)
}
