package com.dorderio.app

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.util.ImageProvider

@StabilityInferred(parameters = 1)
class ImageSegmentRedirectActivity : VideoProjectRedirectActivity() {

  override var isVideoOnly = false

  override val isSlideshow = true

  override val permissionRationale
    get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

  override fun onStorageAccessGranted() {
    Analytics.track("Open image segment")
    // A null result is still passed on, as a null path, for handleUri to handle.
    ImageProvider.fromIntent(intent, this, R.string.loading) { handleUri(it?.path) }
  }
}
