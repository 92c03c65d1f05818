/*
 * Handles the server's reply to deleting a brand kit asset. On 204 or 404 it drops the asset from
 * its licence's cached list and from this list. On 400, 412, 428 or a matching 500 it shows an
 * error snackbar, and on any other status a generic error. It then reloads in every case.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.businesscards.R
import com.dorderio.core.base.resolveColorOfFragment
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * The cast to T below assumes thisRemove belongs to this list's element type.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T : BrandKitAsset> BrandKitElements<T>.removeResponse(thisRemove: BrandKitAsset, json: ApiResponse<JSONObject>) {
    val status = json.status

    when (status) {
        HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_NOT_FOUND // Both are treated as the asset being gone
        -> {
            // The cache is keyed by licence id, so an asset without one skips this step but is
            // still removed from the list.
            thisRemove.getLicenceId()?.let { Cache.allAssets[it]?.removeAll { it.assetId == thisRemove.assetId } }

            remove(thisRemove as T)
        }
        HttpURLConnection.HTTP_BAD_REQUEST ->
            showSnackbar(
                R.string.please_remove_all_folders_and_content_inside_before_removing_this_folder,
                -2,
                resolveColorOfFragment(R.color.error),
                android.R.string.ok
            )
        else -> {
            // && binds tighter than ||, so the message check applies only to 500, while 412 and
            // 428 match on status alone; a 500 with "Placeholder linked" matches regardless of
            // case.
            if (status == HttpURLConnection.HTTP_PRECON_FAILED || status == 428 ||
                status == HttpURLConnection.HTTP_INTERNAL_ERROR &&
                json.result?.optString("message")?.contains("placeholder", ignoreCase = true) == true
            ) {
                showSnackbar(
                    R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                    -2,
                    resolveColorOfFragment(R.color.error),
                    android.R.string.ok
                )
            } else {
                showError(true)
            }
        }
    }

    // Runs after every branch, failures included.
    reloadAndNotify()
}
