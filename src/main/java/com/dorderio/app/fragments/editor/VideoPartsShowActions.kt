/*
 * Posts a delayed request to show element actions for a video part, then runs the callback whether
 * or not anything was posted.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.hasActiveView

suspend fun updateButtonsAndShowActions(
  userAction: Boolean,
  fromOnResume: Boolean,
  parts: VideoParts,
  item: VideoPart?,
  actions: List<ElementAction>,
  callback: (suspend () -> Unit)?
) {
  // Without a user action, the event is posted only from a resumed, active view and never from
  // onResume.
  if (
    userAction ||
    (
      !fromOnResume &&
      parts.hasActiveView &&
      parts.isResumed
    )
  )
    BusEvent(
      "cmdShowElementActions",
      index = item?.segmentIndex(parts.project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, parts.currentPosition + parts.partIndexOffset) ?: -1,
      data = actions,
      consumed = userAction
    ).postDelayed()

  callback?.invoke()
}
