package com.dorderio.app

import kotlin.jvm.internal.Ref

/**
 * Reports the error status through the shared holder; on success nothing is written, so a prior
 * value stays.
 */
internal suspend fun fetchCompanyStatus(companyId: Long, errorStatus: Ref.ObjectRef<Int?>) {
    val (result, company) = Dorderio.repository.fetchCompany(companyId)
    // A missing company means the request failed and the response holds the error
    if (company == null) errorStatus.element = result.status
}
