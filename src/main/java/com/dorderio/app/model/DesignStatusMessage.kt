/*
 * Status update for a design, parsed by Gson. It carries the step and total progress and resolves
 * which company id applies.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * The project id accepts encoded_id or design_id. With companyId null, folderId 5, templateId 7
 * and campaignId 9, the resolved id is 9.
 */
data class DesignStatusMessage(
        @SerializedName("status") val status: String,
        @SerializedName("type") val type: String?,
        @SerializedName(value = "encoded_id", alternate = ["design_id"]) var projectId: String?,
        @SerializedName("folder_id") var folderId: Long?,
        @SerializedName("company_id") var companyId: Long?,
        @SerializedName("template_id") val templateId: Long?,
        @SerializedName("campaign_id") val campaignId: Long?,
        @SerializedName("step") val progress: Int?,
        @SerializedName("total") val total: Int?
) {
    // without a company id, the template id is only used when no folder is set
    fun getResolvedCompanyId() = (companyId ?: (if (folderId == null) templateId else null) ?: campaignId)?.toInt()
}
