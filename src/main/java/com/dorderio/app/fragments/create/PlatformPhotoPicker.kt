/*
 * Shows previously uploaded photos from the backend as a paged, cursor-driven list in a media
 * picker. When the view is created, it hands its recycler view to the image picker's
 * previously-uploaded holder and paints the surface background. fetchItems sends a GET request,
 * then stores the next cursor from the response. Entries with a thumbnail become Media off the
 * main dispatcher, then replace or extend the list. finishRefresh runs after each response only
 * while the view is still active.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.shouldNotAppendCredentials
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.surfaceColorOfFragment
import com.dorderio.core.util.computeDispatcher
import com.dorderio.core.util.getOptionalString
import com.dorderio.core.util.hasActiveView
import java.net.URLEncoder
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlatformPhotoPicker : MediaPicker() {
    override val screen = Screen.PLATFORM_PHOTO_PICKER

    override val emptyMessageRes: Int
        get() = R.string.once_you_upload_some_images_they_will_appear_here_for_later_reuse

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        imagePicker.imageList.previouslyUploaded.set(recyclerView)

        view?.setBackgroundColor(surfaceColorOfFragment)
    }

    /**
     * With refresh false but no stored cursor, the plain endpoint is requested and its items are
     * appended.
     */
    override fun fetchItems(refresh: Boolean) {
        // Continue from the last evaluated key when loading the next page
        val endPoint = if (!refresh && getPaginationData().cursor != null)
            "load/photos/inkive?exclusive_start_key=${URLEncoder.encode(getPaginationData().cursor, "utf-8")}"
        else
            "load/photos/inkive"

        FirestarterK(
            lifecycleScope,
            endpoint = endPoint,
            env = AppConfig.baseUrl,
            method = MethodType.GET,
            doNotAppendCredentials = shouldNotAppendCredentials()
        ) { result: ApiResult<JSONObject> ->
            if (hasActiveView) {
                result.result?.let { data ->
                    if (data.has("data")) {
                        // The key object is kept as its JSON text and URL-encoded into the next
                        // request; a missing key clears the cursor and sets morePages false.
                        val lastKey = data.optJSONObject("last_evaluated_key")

                        getPaginationData().cursor = lastKey?.toString()
                        getPaginationData().morePages = lastKey != null

                        val jsonItems = data.getJSONArray("data")
                        val photos = mutableListOf<Media>()

                        // Entries for which getOptionalString returns null for thumb_photo are
                        // dropped, so 20 entries with 3 lacking it give 17 photos.
                        withContext(computeDispatcher) {
                            (0 until jsonItems.length()).asSequence()
                                .map { jsonItems.getJSONObject(it) }
                                .filter { it.getOptionalString("thumb_photo") != null }
                                .map(Media.Companion::fromLibraryImage)
                                .forEach { photos.add(it) }
                        }

                        if (refresh)
                            setItems(photos)
                        else
                            addItems(photos)
                    }

                    // Called even when "data" is absent, and again via the elvis branch when there
                    // is no result.
                    finishRefresh()
                } ?: finishRefresh()
            }
        }
    }
}
