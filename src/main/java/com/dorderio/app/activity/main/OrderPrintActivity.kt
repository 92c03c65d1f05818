package com.dorderio.app.activity.main

import androidx.core.view.isVisible
import com.dorderio.app.model.PrintOptions
import com.dorderio.app.model.Project
import com.dorderio.app.model.notifyProjectUpdated
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.showErrorWithSupport
import com.dorderio.app.utilities.showSupportRequest
import com.dorderio.businesscards.R
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.showToastRes
import org.json.JSONArray
import org.json.JSONObject

// Sub product types show their options even for a single item, other types need at least two
private fun OrderPrintActivity.PrintOptionSelection.applyItemsVisibility(items: Collection<String>?) {
    // With a null list the count is 0, so both views stay hidden. For example, one item shows the
    // options only for SUB_PRODUCT_TYPE.
    optionsView.isVisible = (items?.size ?: 0) > if (type == PrintOptions.Type.SUB_PRODUCT_TYPE) 0 else 1
    optionsLabel.isVisible = optionsView.isVisible
}

private fun OrderPrintActivity.autoFixForPrintStart() {
    updateProgress(0)
}

private fun OrderPrintActivity.autoFixForPrintOpen(duplicate: Project) {
    // Broadcast the duplicate before opening it so other screens see it first.
    notifyProjectUpdated(duplicate, duplicate.cacheKey, broadcast = true)

    // Every page index of the duplicate is passed, e.g. three pages give [0, 1, 2].
    startActivityForResult(newIntent<OrderPrintActivity>(
            "argProject" to duplicate.url,
            "argPrintPages" to duplicate.pages.indices.toList().toIntArray()
    ), 9002)
}

private suspend fun OrderPrintActivity.autoFixDeleteDesign(
        wholeResult: ApiResult<JSONArray>,
        duplicate: Project
): ApiResult<JSONObject> {
    // A retryable result only gets a connection toast and closes the screen. Other failures open
    // an error dialog with a support option.
    if (wholeResult.retryable) {
        showToastRes(R.string.please_check_your_connection)
        finish()
    } else
        showErrorWithSupport(onCancel = { finish() }) {
            showDeleteFailure(wholeResult)
        }

    // The delete request is sent whichever branch ran above, even after finish(), so the duplicate
    // design is removed either way.
    return repository.delete<JSONObject>(
            String.format("brand/companies/%1\$s/designs/%2\$s", companyId, duplicate.encodedId)
    )
}

private fun OrderPrintActivity.showDeleteFailure(result: ApiResult<*>) {
    showSupportRequest {
        it.addDeleteResultDetails(result)
    }
}

private fun JSONObject.addDeleteResultDetails(result: ApiResult<*>) {
    put("reason", "print_pages_auto_fix_delete_${result.status}").put("http_result", result.result)
}
