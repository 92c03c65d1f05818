/*
 * Setup dialog for six general placeholder image slots, with each slot key tied to a button view
 * id. A photo picked from the library becomes a brand kit image stored under the slot being
 * edited. Each slot view shows either its empty-state child or the image thumbnail.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.businesscards.R
import com.dorderio.core.util.keyOf
import com.dorderio.core.util.loadPicasso

class SetupPlaceholderImages : PlaceholderImageAssetSetup<BrandKitImage>(
    null,
    "image_general_1" to R.id.b1,
    "image_general_2" to R.id.b2,
    "image_general_3" to R.id.b3,
    "image_general_4" to R.id.b4,
    "image_general_5" to R.id.b5,
    "image_general_6" to R.id.b6,
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_IMAGES

    override val pickingFlow = MediaPickingFlow.LIBRARY_IMAGE

    override fun onPhotoUploaded(photo: Media) {
        // Builds an IMAGE-typed entry from the uploaded URL, then adds it and stores it for
        // editedKey in a single call.
        addNewAndUpdateOrAdd(BrandKitImage().apply {
            imageType = BrandKitImage.Type.IMAGE
            url = photo.url
        }, editedKey)
    }

    /**
     * The key comes from imageType through keyOf, so every image built in onPhotoUploaded gets the
     * key for IMAGE.
     */
    override fun BrandKitImage.getAssetKey() = keyOf(imageType)

    override fun ViewGroup.bindValue(key: String, value: BrandKitImage?) {
        // Child 0 is visible only while the slot is empty; INVISIBLE keeps its space, so the slot
        // does not change size once filled.
        getChildAt(0).visibility = if (value != null) View.INVISIBLE else View.VISIBLE
        loadPicasso(value?.defaultThumbUrl).fit().centerCrop().into(getChildAt(1) as ImageView)
    }
}
