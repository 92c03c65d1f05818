package com.dorderio.app.fragments.create

/**
 * Updates the formats when an event is received on the main thread.
 **/
internal suspend fun Formats.onEventRefreshFormats() {
  // False is passed through unchanged to updateFormatsWithRefresh.
  updateFormats(false)
}
