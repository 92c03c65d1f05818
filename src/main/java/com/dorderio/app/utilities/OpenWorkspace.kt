package com.dorderio.app.utilities

import android.app.Activity

/**
 * Opens the user's current workspace from its start, as [openCompany] does; [reason] goes with it
 * as "argReason".
 */
fun Activity.openWorkspace(reason: String) = openCompany(currentCompanyId(), "argReason" to reason)
