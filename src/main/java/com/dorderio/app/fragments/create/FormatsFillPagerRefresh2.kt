package com.dorderio.app.fragments.create

/**
 * Reloads the formats once the pager has been filled, same as [fillPagerRefreshFirst].
 **/
internal suspend fun Formats.fillPagerRefreshSecond() {
  // Second pager refresh path; behaves the same as the first.
  updateFormats()
}
