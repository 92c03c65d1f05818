/*
 * Lets code read a format's digital flag as IsDigitalGetter[format].
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

/**
 * Reference to [LayoutFormat.isDigital]
 **/
private object IsDigitalGetter {
  operator fun get(it: LayoutFormat) = it.isDigital
}
