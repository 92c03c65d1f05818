/*
 * A predicate that is true only for DrawableSticker instances and false for null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

private val is_drawable_sticker = { it: Any? -> it is DrawableSticker }
