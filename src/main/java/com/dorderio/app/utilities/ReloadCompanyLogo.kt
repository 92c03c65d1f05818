package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

/**
 * Forwards every argument unchanged and in the same order to setCompanyLogo, so the result and
 * suspension are exactly that call's.
 */
suspend inline fun reloadCompanyLogo(view: ImageView, andAppShortcut: Boolean, defaultLogoResId: Int, company: Company?, viewHeight: Int, pngUrl: String?) =
    setCompanyLogo(view, andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
