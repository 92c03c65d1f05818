package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

/**
 * Loads the PNG logo of [company] into [view] through loadLogo, from [pngUrl] or else the
 * company's own logo url; nothing without a company.
 */
suspend inline fun reloadCompanyLogo(view: ImageView, andAppShortcut: Boolean, defaultLogoResId: Int, company: Company?, viewHeight: Int, pngUrl: String?) {
    if (company != null)
        loadLogo(view, andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl ?: company.logoUrl ?: return)
}
