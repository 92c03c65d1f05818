package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/** Loads the active company again, so its plan, seats and branding are current. */
suspend fun refreshCompanyData() {
    Dorderio.repository.fetchCompany()
}
