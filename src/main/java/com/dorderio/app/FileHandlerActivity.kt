/*
 * A base screen that checks an incoming intent carries a file and that write storage permission is
 * held before passing control to a subclass's onStorageAccessGranted. Creation shows a loading
 * dialog whose dismissal closes the screen, then runs the check under request code 5002. The
 * permission result either closes the screen with a rationale toast or repeats the check.
 */
package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.PermissionResultHandler
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.util.showToastRes

abstract class FileHandlerActivity : ToolbarActivity(), PermissionResultHandler {
    override val layoutId get() = R.layout.activity_container_no_toolbar

    /**
     * Counts calls to requestStorageAccess, including the first. A non-denied result asks again
     * only while it is below 3, so there are at most three checks.
     */
    var permissionRetries = 0

    abstract fun onStorageAccessGranted()
    open val permissionRationale
        get() = R.string.s_need_access_to_your_downloads_folder_to_save_your_file
    abstract val targetPath: String

    fun requestStorageAccess() {
        // An intent with neither a data URI nor an EXTRA_STREAM extra has no file to work on, so
        // the screen closes at once.
        if (intent.data == null && !intent.hasExtra(Intent.EXTRA_STREAM)) {
            showToastRes(R.string.the_selected_file_seems_to_be_missing)
            finish()
        } else {
            ++permissionRetries

            if (checkOrRequestPermissions(5002, targetPath, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                onStorageAccessGranted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgress(R.string.loading)
        progressDialog?.setOnDismissListener { finish() }

        requestStorageAccess()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> {
                if (grantResults.anyDenied()) {
                    // The rationale string gets the app name filled in before it is shown.
                    showToastOnUiThread(getStringWithArgs(permissionRationale, SupportContact.appName))
                    finish()
                } else if (grantResults.isNotEmpty() && permissionRetries < 3) {
                    // Ask again so that the permission check runs once more with the new result
                    requestStorageAccess()
                }
            }
        }
    }
}
