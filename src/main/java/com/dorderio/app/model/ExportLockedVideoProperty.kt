/*
 * Exposes a Format's isVideo flag through a get() extension scoped to this object.
 */
package com.dorderio.app.model

import com.dorderio.app.network.Format

internal object ExportLockedVideoProperty {

    fun Format.get() = isVideo

}
