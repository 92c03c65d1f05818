/*
 * Downloads the media image, then either adopts it as the selected image or discards the
 * downloaded file.
 */
package com.dorderio.app.fragments.businesscard.tour

import com.dorderio.app.model.Media
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

internal suspend fun OnboardingImageBaseFragment.`onEventMainThread`(data: Media, pathOrUri: String) {
        // If the download yields no file, nothing else happens.
        val file = DigitalCardViewModel.downloadImage(data) ?: return
        if (this@onEventMainThread.isDefaultImage(pathOrUri, data)) {
            // Prefers defaultUrl and falls back to the downloaded file's path.
            imageUrl = defaultUrl ?: file.path
            onImageSelected(file.path)
        } else withContext(ioDispatcher) {
            file.delete()
        }
    }
