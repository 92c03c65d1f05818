/*
 * Lets code read a format's printable flag as IsPrintableGetter[format].
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

/**
 * Reference to [LayoutFormat.isPrintable]
 **/
private object IsPrintableGetter {
  operator fun get(it: LayoutFormat) = it.isPrintable
}
