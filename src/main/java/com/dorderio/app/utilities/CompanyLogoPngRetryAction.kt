package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

internal class CompanyLogoPngRetryAction(
    val andAppShortcut: Boolean, val defaultLogoResId: Int, val company: Company?, val viewHeight: Int,
    val pngUrl: String?
) {

    /**
     * The retry reuses the exact arguments of the first PNG load, including a possibly null
     * pngUrl.
     */
    suspend operator fun invoke(view: ImageView) {
        view.loadCompanyLogoPng(andAppShortcut, defaultLogoResId, company,
            viewHeight, pngUrl)
    }
}
