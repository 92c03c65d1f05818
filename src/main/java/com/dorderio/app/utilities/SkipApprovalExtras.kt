package com.dorderio.app.utilities

import org.json.JSONObject

/**
 * The start of the body of a scheduled-post edit: an edit made outside a workspace or by its admin
 * goes out without asking the workspace's approval again.
 */
fun skipApprovalExtras(): JSONObject = JSONObject().apply {
    if (!hasActiveCompany() || isCompanyAdmin())
        put("skip_approval", "1")
}
