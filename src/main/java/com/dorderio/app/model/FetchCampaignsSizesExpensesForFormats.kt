/*
 * Gives FormatsRepository a second entry point that forwards all seven arguments, in the same
 * order, to fetchCampaignsFormatsSizesExpenses and returns its LegacySuccessChangedCallback
 * unchanged.
 */
package com.dorderio.app.model

import com.dorderio.app.network.model.LegacySuccessChangedCallback
import kotlinx.coroutines.CoroutineScope

/**
 * The arguments are passed by position, so the parameter order here must match the delegate's
 * order.
 */
suspend fun FormatsRepository.fetchCampaignsSizesExpensesForFormats(
    companyId: String,
    currentCompanyId: String,
    devSuffix: String,
    ifChanged: Boolean,
    fetchAllTemplatesScope: CoroutineScope,
    differentDomain: String,
    templatesCollectionId: String
): LegacySuccessChangedCallback =
    fetchCampaignsFormatsSizesExpenses(
        companyId,
        currentCompanyId,
        devSuffix,
        ifChanged,
        fetchAllTemplatesScope,
        differentDomain,
        templatesCollectionId
    )
