package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BusEvent

/**
 * Puts licenses just bought into the brand kit cache of this context, each in its own folder and
 * only when not cached yet. With [freeCreditsRemaining] the purchase was paid from credits, so the
 * credit listeners are told to refresh.
 */
internal fun BrandKitContext.addToCache(licenses: List<BrandKitAsset>, freeCreditsRemaining: Boolean) {
    for (license in licenses)
        license.addToCache(this, onlyIfNew = true)

    if (freeCreditsRemaining)
        BusEvent("cmdNotifyCreditChanged").postDelayed()
}
