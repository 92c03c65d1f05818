/*
 * Handles a picture upload response: on success it normalizes the URL, stores it as the profile
 * picture preference and saves the profile with it. Otherwise it shows an error only if the
 * activity allows one.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.normalizeUrl
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.putPreference
import org.json.JSONObject

internal class UploadProfilePictureCallback(
    private val url: String?,
    private val activity: EditProfileActivity
) {
    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        // A null result and a false success flag both take the error path.
        if (result.result?.getBoolean("success") == true) {
            // A null url stays null and is stored and saved as null.
            val pictureUrl = url?.let { normalizeUrl(it) }
            getDefault().putPreference("profile_picture", pictureUrl)
            activity.saveWithPictureUrl(pictureUrl)
            return
        }

        if (activity.canShowErrors()) {
            activity.showError(result, R.string.failed_to_load_image, "picture_resize")
        }
    }
}
