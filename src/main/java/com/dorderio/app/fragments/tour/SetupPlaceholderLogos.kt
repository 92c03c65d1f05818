/*
 * Setup dialog for four logo slots (primary, secondary, black and white colour), with each key
 * tied to a button id. A library upload is typed as vector or raster from its file extension and
 * stored under the edited slot. Each slot view shows its empty-state child or a thumbnail of the
 * logo.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.Media
import com.dorderio.businesscards.R
import com.dorderio.core.util.loadPicasso

class SetupPlaceholderLogos : PlaceholderImageAssetSetup<BrandKitLogo>(
    null,
    "logo_primary_colour" to R.id.bPrimary,
    "logo_secondary_colour" to R.id.bSecondary,
    "logo_black_colour" to R.id.bBlack,
    "logo_white_colour" to R.id.bWhite,
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_LOGOS

    override val pickingFlow = MediaPickingFlow.LIBRARY_LOGO

    override fun onPhotoUploaded(photo: Media) {
        addNewAndUpdateOrAdd(BrandKitLogo().apply {
            // 2 marks a vector logo, 1 a raster image
            logoType = if (photo.confirmedExtension == "svg") 2 else 1
            url = photo.url
        }, editedKey)
    }

    /**
     * Only two keys can result: type 2, which onPhotoUploaded sets for svg uploads, maps to
     * "vector", and any other type maps to "image".
     */
    override fun BrandKitLogo.getAssetKey() = if (logoType == 2) "vector" else "image"

    override fun ViewGroup.bindValue(key: String, value: BrandKitLogo?) {
        // Child 1 shows only while the slot is empty, and GONE drops it from the layout. Child 2
        // gets the thumbnail, scaled to fit inside without cropping.
        getChildAt(1).visibility = if (value != null) View.GONE else View.VISIBLE
        loadPicasso(value?.defaultThumbUrl).fit().centerInside().into(getChildAt(2) as ImageView)
    }
}
