/*
 * Keeps pending workspace design requests in step with the company's format sections: requests
 * whose campaign has no automating section are removed, each automating section gets a request,
 * and the websocket pinger is subscribed if asked.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Company
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.network.ws.PendingDesignWsPinger

/**
 * True for a workspace request with a campaign that matches no automating section, e.g. campaignId
 * 7 when section 7 is missing or not automating.
 */
fun isEligible(list: List<FormatSection>, request: PendingDesignRequest) =
    request.type == AutomationType.WORKSPACE && request.campaignId != null
        && list.none { it.formatId == request.campaignId && it.automating }

suspend fun updatePropagationRequests(company: Company, andSubscribe: Boolean, context: Context) {
    // Companies without a public parent company return here and leave requests and subscriptions
    // untouched.
    if (company.publicParentCompany == null)
        return

    val id = company.companyId.toString()

    val workspaceSections = Dorderio.formatsRepository.getFormatSections(id)

    val requests = TemplateAutomation.pendingRequests().toMutableList()

    // The filter builds its list before the loop runs, so removing items from requests inside the
    // loop does not disturb the iteration.
    for (request in requests.filter { isEligible(workspaceSections, it) }) {
        TemplateAutomation.removePendingDesignRequest(request.id)
        requests.remove(request)
    }

    for (section in workspaceSections.filter { it.automating }) {
        // The section's formatId string becomes the request id.
        TemplateAutomation.addOrUpdatePendingDesignRequest(
            PendingDesignRequest(
                section.formatId.toString(),
                AutomationType.WORKSPACE,
                companyId = company.companyId,
                triggeredFromCompanyId = id,
                campaignId = section.formatId
            )
        )
    }

    if (andSubscribe)
        PendingDesignWsPinger.subscribe(context)
}
