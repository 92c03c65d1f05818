package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.TemplateAutomation

/**
 * Runs the template automation when there is no parent host, then notifies the refresh.
 * Nothing happens when the fragment has no activity.
 **/
private suspend fun Formats.autoCreateAndRefresh() {
  // The automation is started here only when nothing hosts this fragment; without an activity,
  // refresh is skipped too.
  if (this.parentHost == null)
    TemplateAutomation.refresh(activity ?: return, force = true)

  refresh()
}
