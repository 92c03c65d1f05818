/*
 * After a render, a project with pages recreates the host activity; a null or pageless project
 * instead hides progress and shows an error toast.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.Pager
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toolbarActivity

suspend fun Pager.onRenderResult(project: Project?) {
    if ((project?.pageCount ?: 0) > 0)
        (fragment?.toolbarActivity() ?: ownerActivity)?.run {
            // Set before recreate(), which keeps this intent, so the new activity instance gets
            // the project.
            intent.putExtra("argProject", project?.toJson())

            recreate()
        }
    else
        (fragment?.toolbarActivity() ?: ownerActivity)?.run {
            setProgressVisibility(View.GONE)

            showToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
}
