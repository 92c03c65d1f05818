package com.dorderio.app.activity.main

/**
 * True if either the sizes or the size groups are empty, not only when both are.
 */
val ExportActivity.hasNoSizesOrCampaigns
    get() = sizeRepository.sizes.isEmpty() || sizeRepository.sizeGroups.isEmpty()
