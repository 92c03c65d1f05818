/*
 * Calls notifyChanged on the view's context, or skips it and yields null when context is null.
 */
package com.dorderio.app.widget.stickerView

import com.dorderio.app.utilities.notifyChanged

private fun StickerView.notifyStickerContext() = context?.notifyChanged()
