/*
 * Resolves a design link by fetching the design from the business API and reading its owning
 * company. If company data is missing, a 404 falls back to the web and other failures show an
 * error. A company other than the active one leads to a log-out that reopens the link on the
 * company subdomain, to an access request, or to the web. For the active company, the project is
 * loaded and opened in the editor. Each branch detaches the progress dialog's dismiss listener
 * before acting, and several actions run only when dismissProgress returns true.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.model.Cache
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.canJoinCompanies
import com.dorderio.app.utilities.isCompanyLocked
import com.dorderio.app.utilities.useStaticHost
import com.dorderio.app.utilities.requestCompanyAccess
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.workspaceId
import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

internal suspend fun RedirectActivity.redirectToEditor(projectId: String, uri: Uri) {
    val repository = Dorderio.repository
    val info = repository.sendRequest<JSONObject>(
        method = MethodType.GET,
        endpoint = "brand/designs/$projectId",
        env = AppConfig.businessApiUrl,
        doNotAppendCredentials = AppConfig.businessApiUrl
            .run { this == "https://static.company.example/assets/" || this == AppConfig.s3Url || this == AppConfig.staticUrl || useStaticHost() }
    )

    val company = info.result?.optJSONObject("company")
    val companyid = company?.optLong("id")
    val companyDomain = company?.let { it.optStringOrNull("domain") }

    // A missing company object, id or domain is treated as a failed lookup.
    if (company == null || companyid == null || companyDomain == null) {
        progressDialog?.setOnDismissListener(null)

        if (info.status == 404)
            RedirectActivity.redirectToWeb(this, uri.toString())
        else if (dismissProgress()) {
            showError()
        }
    } else if (companyid != activeCompanyId) {
        progressDialog?.setOnDismissListener(null)
        val currentWorkspaceId = workspaceId()

        // A workspace is known when its id matches the current workspace id or a cached company
        // has the same domain; a null cache does not match.
        val isKnownWorkspace = companyid.toString() == currentWorkspaceId || Cache.companies?.any { it.domain == companyDomain } == true

        if (isKnownWorkspace) {
            if (dismissProgress()) {
                // Re-open the same link on the company's own subdomain after logging out
                RedirectTarget.LOG_OUT.execute(
                    this,
                    "${uri.scheme}://$companyDomain.${uri.host}${uri.toString().substringAfter(uri.host!!)}",
                    afterSessionSetUp = { finish() }
                )
            } else
                finish()
        } else if (canJoinCompanies() && !isCompanyLocked()) {
            if (dismissProgress()) {
                requestCompanyAccess(companyDomain) { finish() }
            } else
                finish()
        } else {
            RedirectActivity.redirectToWeb(this, uri.toString())
        }
    } else {
        val project = Dorderio.designRepository.getProject(projectId)

        // isReady is checked after the suspending project load; if it is false, the method returns
        // without dismissing the progress dialog or finishing.
        if (!isReady())
            return

        progressDialog?.setOnDismissListener(null)
        dismissProgress()

        if (project == null) {
            showError()
            finish()
        } else {
            RedirectTarget.OPEN_EDITOR.execute(
                this,
                project.deepLink(),
                "argStartSession".takeIf { intent.getBooleanExtra(it, false) },
                editableProject = project,
                afterSessionSetUp = { finish() }
            )
        }
    }
}
