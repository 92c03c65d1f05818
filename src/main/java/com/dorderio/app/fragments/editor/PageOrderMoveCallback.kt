/*
 * Applies the server's answer to a page drag in the editor. A success updates the selection, the
 * adapter rows and the saved project, then posts a page-moved event. A failure reverses the local
 * move, and if the reversal itself fails the editor closes with a toast.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.handleRequestFailure
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.catchOnMainThread
import com.dorderio.core.util.showToastResFromFragment
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

internal fun PageOrder.pageOrderMoveResult(position: Int, targetPosition: Int, result: ApiResponse<JSONObject>) {
    if (result.result?.optString("status") == "success") {
        val start = min(position, targetPosition)
        val end = max(position, targetPosition)
        // Moving the last page sends the selection to the page's new index, whichever page was
        // selected before.
        if (position == items.lastIndex) {
            onPageSelect(targetPosition, true)
        } else if (currentPosition in start..end) {
            // the current page lies within the moved range, so it shifts by one
            onPageSelect(currentPosition + if (position > targetPosition) 1 else -1, true)
        }
        // Dragging from 2 to 5 gives start 2 and end 5, so four rows, 2 through 5, are redrawn.
        notifyItemRangeChanged(start, end - start + 1)
        updateProject(true) {
            BusEvent("cmdEditorPageMoved", position = position, index = targetPosition).postDelayed()
            if (activity is ContainerActivity)
                setMainProgressVisibility(View.GONE)
        }
    } else {
        catchOnMainThread {
            handleRequestFailure()
            // Move the page back to where it was before the drag
            project.pages.add(position, project.pages.removeAt(targetPosition))
            items.add(position, items.removeAt(targetPosition))
            moveItem(targetPosition, position)
        }?.let {
            showToastResFromFragment(R.string.terrible_failure)
            goBack2()
        }

        if (activity is ContainerActivity)
            setMainProgressVisibility(View.GONE)
    }
}
