package com.dorderio.app.activity.main

/**
 * True if either sizes or campaigns are empty, not only when both are.
 */
val ExportActivity.hasNoSizesOrCampaigns
    get() = sizeRepository.sizes.isEmpty() || sizeRepository.campaigns.isEmpty()
