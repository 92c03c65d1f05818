/*
 * Lets the user fill four brand-kit icon slots from the icon library picking flow, with each
 * placeholder key tied to a button. An uploaded media item becomes a BrandKitIcon, and its logo
 * type also picks the asset key: 2 gives "vector", anything else gives "image".
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.Media
import com.dorderio.businesscards.R
import com.dorderio.core.util.loadImage

class SetupPlaceholdersIcons : PlaceholderImageAssetSetup<BrandKitIcon>(
    null,
    "logo_icon_primary_colour" to R.id.bPrimary,
    "logo_icon_secondary_colour" to R.id.bSecondary,
    "logo_icon_black_colour" to R.id.bBlack,
    "logo_icon_white_colour" to R.id.bWhite
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_ICONS
    override val pickingFlow = MediaPickingFlow.LIBRARY_ICON

    override fun onPhotoUploaded(photo: Media) {
        val icon = BrandKitIcon()
        // Only a confirmed "svg" extension marks the icon as vector (2); PNG, JPEG or an unknown
        // extension give 1.
        icon.logoType = if (photo.confirmedExtension == "svg") 2 else 1
        icon.url = photo.url

        addNewAndUpdateOrAdd(icon, editedKey)
    }

    override fun BrandKitIcon.getAssetKey() = if (logoType == 2) "vector" else "image"

    override fun ViewGroup.bindValue(key: String, value: BrandKitIcon?) {
        // Child 1 is visible only while the slot is empty, and the thumbnail goes into child 2, so
        // each slot layout needs at least three children.
        getChildAt(1).visibility = if (value != null) View.GONE else View.VISIBLE

        loadImage(value?.defaultThumbUrl)
            .fit()
            .centerInside()
            .into(getChildAt(2) as ImageView)
    }
}
