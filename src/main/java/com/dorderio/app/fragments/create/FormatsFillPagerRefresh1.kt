package com.dorderio.app.fragments.create

/**
 * Reloads the formats once the pager has been filled.
 **/
internal suspend fun Formats.fillPagerRefreshFirst() {
  // Refresh runs only after the pager is filled, so formats exist to reload.
  updateFormats()
}
