/*
 * Routes a fetch result: success deletes the SVG fonts CSS file and refetches, while failure
 * reloads the items.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.model.ApiResult
import java.io.File

internal fun GeneratedTemplates.onFetchItemsResponse(response: ApiResult<Unit, String>, svgFontsCssFile: File, refresh: Boolean) {
    if (response.isSuccess) {
        svgFontsCssFile.delete()
        fetchItems(refresh)
    } else {
        reloadItems()
    }
}
