package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

internal class CompanyLogoPngRetryAction(
    val andAppShortcut: Boolean, val defaultLogoResId: Int, val company: Company?, val viewHeight: Int,
    val pngUrl: String?
) {

    /**
     * The retry reuses the exact arguments of the first PNG load, including a possibly null
     * pngUrl, which falls back to the company's logo url.
     */
    suspend operator fun invoke(view: ImageView) {
        // Without a company there is no logo; without a PNG url the company's own logo url is used.
        val company = company ?: return
        loadLogo(view, andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl ?: company.logoUrl ?: return)
    }
}
