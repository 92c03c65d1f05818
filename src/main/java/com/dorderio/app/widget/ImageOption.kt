package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.isProUser
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.TitledIconInfo

/** The options for a generated or picked image (LogoOptions). */
enum class ImageOption(titleRes: Int, override val iconRes: Int) : TitledIconInfo {
    USE_IN_DESIGN(R.string.create_design_from_this_image, R.drawable.ic_templates_24dp),
    ADD_TO_ASSETS(R.string.my_assets, R.drawable.ic_add_24dp),
    REMOVE_BACKGROUND(R.string.remove_background, R.drawable.editor_remove_background),
    DOWNLOAD(R.string.download_watermarked_draft, R.drawable.ic_file_download_24dp),

    /** Offered until the user has pro access, which removes the AI watermark. */
    REMOVE_WATERMARK(R.string.remove_watermark, R.drawable.ic_lock_open_24dp) {
        override val isDisplayed: Boolean
            get() = !isProUser()
    };

    private var currentTitleRes: Int = titleRes

    override val titleRes: Int?
        get() = currentTitleRes

    /** Changes the option's label, e.g. once downloads carry no watermark. */
    fun setTitle(titleRes: Int) {
        currentTitleRes = titleRes
    }

    override val icon: Drawable?
        get() = null

    override val title: String?
        get() = null

    open val isDisplayed: Boolean
        get() = true
}
