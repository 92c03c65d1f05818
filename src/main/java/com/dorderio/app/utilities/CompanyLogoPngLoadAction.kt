package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

internal class CompanyLogoPngLoadAction(
    val andAppShortcut: Boolean, val defaultLogoResId: Int, val company: Company?, val viewHeight: Int,
    val pngUrl: String?
) {

    /**
     * pngUrl and company may be null; both are passed on unchanged to loadCompanyLogoPng.
     */
    suspend operator fun invoke(view: ImageView) {
        view.loadCompanyLogoPng(andAppShortcut, defaultLogoResId, company,
            viewHeight, pngUrl)
    }
}
