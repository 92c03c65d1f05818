package com.dorderio.app.utilities

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BrandKitAsset

/**
 * The brand kit [asset] was picked outside the editor: a new design is made with it and opened,
 * through the screen on top of this activity.
 */
fun Activity.useAsset(asset: BrandKitAsset) {
    val screen = (this as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull { it.isAdded } ?: return
    screen.createDesign(Dorderio.designRepository, Dorderio.sizeRepository, asset.toMedia(), false)
}
