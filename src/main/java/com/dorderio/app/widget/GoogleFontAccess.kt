package com.dorderio.app.widget

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.brandKitFeaturesEnabled

/**
 * Whether Google fonts can be added to the brand kit of this context without the pro plan: the workspace's brand kit,
 * where the brand kit is switched on and open to the user.
 */
internal val BrandKitContext.enabled: Boolean
    get() = isCompany && brandKitFeaturesEnabled()
