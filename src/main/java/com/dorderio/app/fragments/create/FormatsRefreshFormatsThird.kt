package com.dorderio.app.fragments.create

/**
 * Updates the formats as part of refreshing them.
 **/
private suspend fun Formats.refreshFormatsThird() {
  // False is passed through unchanged to updateFormatsWithRefresh.
  updateFormats(false)
}
