/*
 * Asks for confirmation before deleting a design. On a yes, it shows progress and sends a DELETE
 * for the design to the business API under the current company, then passes the server's reply to
 * deleteProjectOnServerAndFromFeedResult.
 */
package com.dorderio.app.model

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.test.projects
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.positiveButton
import com.dorderio.core.util.showDialog
import org.json.JSONArray

/** Asks before deleting this design; a yes deletes it on the server, then here. */
fun Project.createDeleteDialog(activity: ToolbarActivity): AlertDialog? =
    activity.alertCompat(R.string.project_deletion_is_permanent_are_you_sure_q, R.string.delete_project_q) {
        // Nothing goes to the server until the user confirms.
        positiveButton(R.string.action_delete) {
            activity.showProgress(R.string.processing)
            // The request runs in the activity's lifecycle scope, and the design is addressed by
            // encodedId in the endpoint path.
            FirestarterK<JSONArray>(
                activity.lifecycleScope,
                endpoint = "brand/companies/${currentCompanyId()}/designs/$encodedId",
                env = AppConfig.businessApiUrl,
                method = MethodType.DELETE
            ) { deleteProjectOnServerAndFromFeedResult(activity, activity, it) }
        }
        // The empty handler means cancel does nothing beyond closing the dialog.
        cancelButton { }
    }.showDialog(projects.button.delete.key)
