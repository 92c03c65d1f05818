package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Company
import com.dorderio.core.base.AppHooks

/**
 * Switches company first, then updates the logo selection, then refreshes the session and the user's details
 * (membership and permissions) for the new company.
 */
suspend fun changeCompanyAndRefresh(context: Context, id: Long, company: Company) {
    context.setActiveCompanyId(id)

    AppHooks.selectedId = company.accentColor

    Dorderio.userRepository.refreshToken()
    Dorderio.userRepository.fetchUserDetails(id)
}
