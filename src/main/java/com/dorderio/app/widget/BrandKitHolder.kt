/*
 * Pairs a BrandKitContext with a selected flag, both mutable, as a VideoAction.VideoActionHost.
 */
package com.dorderio.app.widget

import com.dorderio.app.fragments.library.BrandKitContext

class BrandKitHolder(brandKitContext: BrandKitContext) : VideoAction.VideoActionHost {

  override var brandKitContext = brandKitContext

  override var selected = false
}
