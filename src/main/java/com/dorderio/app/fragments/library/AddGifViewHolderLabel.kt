package com.dorderio.app.fragments.library

import android.view.View
import android.widget.TextView
import com.dorderio.app.utilities.App
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes

/**
 * Leaves the title untouched unless either Dorderio app is installed, so the plus-GIF beta label
 * only shows when one of them can open it.
 */
suspend fun BrandKitVideos.updateGifLabel(v: View) {
    if (!(App.DORDERIO.isInstalled(this) || App.DORDERIO_PRO.isInstalled(this)))
        return

    v.findViewById<TextView>(R.id.tvTitle).text = "${R.string.plus_gif.getStringRes()} ${R.string.beta.getStringRes()}"
}
