package com.dorderio.app.fragments.businesscard.dialog

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.TitledIconInfo

/**
 * The ways [ImageSourcePicker] offers to fill an image field of a card or QR code: picking from
 * the device, finding the company logo online, or generating one with AI.
 */
enum class ImageSource(override val iconRes: Int?, override val titleRes: Int?) : TitledIconInfo {
    PHOTO_PICKER(R.drawable.ic_photo_library_24dp, R.string.gallery),
    AUTO_DETECT(R.drawable.ic_public_24dp, R.string.enter_company_website_or_brand_name),
    GENERATE_WITH_AI(R.drawable.ic_magic_wand_24dp, null);

    override val icon: Drawable? get() = null

    override val title: String? get() = getLabel(null)

    /** The option's label for [field]: logo fields name a logo, other fields an image. */
    fun getLabel(field: QrViewField?): String {
        val isLogo = field == QrViewField.AddLogo || field == QrViewField.AddLogoOrPhoto || field == QrViewField.AddLogoInQr
        return when (this) {
            PHOTO_PICKER -> getStringRes(if (isLogo) R.string.upload_a_logo else R.string.gallery)
            AUTO_DETECT -> getStringRes(R.string.enter_company_website_or_brand_name)
            GENERATE_WITH_AI -> getStringWithArgs(
                if (isLogo) R.string.generate_logo_with_s_ai else R.string.generate_image_with_s_ai,
                SupportContact.company
            )
        }
    }
}
