package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Company
import com.dorderio.core.base.AppHooks

/**
 * Switches company first, then updates the logo selection, then refreshes the session.
 */
suspend fun changeCompanyAndRefresh(context: Context, id: Long, company: Company) {
    context.setActiveCompanyId(id)

    AppHooks.selectedId = company.accentColor

    Dorderio.userRepository.refreshToken()
}
