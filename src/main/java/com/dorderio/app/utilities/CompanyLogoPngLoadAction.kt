package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

internal class CompanyLogoPngLoadAction(
    val andAppShortcut: Boolean, val defaultLogoResId: Int, val company: Company?, val viewHeight: Int,
    val pngUrl: String?
) {

    /**
     * pngUrl and company may be null; the arguments are passed on to loadLogo.
     */
    suspend operator fun invoke(view: ImageView) {
        // Without a company there is no logo; without a PNG url the company's own logo url is used.
        val company = company ?: return
        loadLogo(view, andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl ?: company.logoUrl ?: return)
    }
}
