/*
 * Placeholder setup dialog for four brand kit background images, each asset key paired with a
 * button id. An uploaded photo becomes a new background BrandKitImage stored under the key being
 * edited. Each slot view shows its first child as an empty-state marker until an image is bound,
 * and loads the thumbnail into its second child.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.businesscards.R
import com.dorderio.core.util.assetKeyOf
import com.dorderio.core.util.loadImage

@StabilityInferred(parameters = 1)
class BrandKitBackgroundsDialog : PlaceholderImageAssetSetup<BrandKitImage>(
  null,
  Pair("image_background_1", R.id.b1),
  Pair("image_background_2", R.id.b2),
  Pair("image_background_3", R.id.b3),
  Pair("image_background_4", R.id.b4)
) {

  override val screen = DialogScreen.SETUP_PLACEHOLDERS_BACKGROUNDS

  override val pickingFlow = MediaPickingFlow.LIBRARY_BACKGROUND

  override fun onPhotoUploaded(photo: Media) {
    // The new image takes the uploaded photo's url and is handed to addNewAndUpdateOrAdd together
    // with editedKey.
    BrandKitImage().apply {
      imageType = BrandKitImage.Type.BACKGROUND
      url = photo.url
    }.let { newImage ->
      addNewAndUpdateOrAdd(newImage, editedKey)
    }
  }

  override fun BrandKitImage.getAssetKey(): String = assetKeyOf(id)

  override fun ViewGroup.bindValue(key: String, value: BrandKitImage?) {
    // Child 0 is visible only for an empty slot. Child 1 must be an ImageView, and a null value
    // passes a null thumbnail url to loadImage.
    getChildAt(0).visibility = if (value == null) View.VISIBLE else View.INVISIBLE
    loadImage(value?.thumbnailUrl()).fit().centerCrop().into(getChildAt(1) as ImageView)
  }
}
