package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.BrandKitElement
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.toast

/** Tells the user the licensed [assets] were added to their assets, then runs [onShown]. */
fun Activity.showLicensedAssets(assets: List<BrandKitElement>, onShown: () -> Unit) {
    if (assets.isNotEmpty())
        toast(getStringWithArgs(R.string.added_to_s, getStringRes(R.string.my_assets)))
    onShown()
}
