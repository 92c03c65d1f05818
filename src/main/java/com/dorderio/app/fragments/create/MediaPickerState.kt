/*
 * Picker state made of a list of selections, each linking a target index to optional media, its
 * source and position.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media

data class MediaPickerState(
    val selection: List<Selection>,
    /** Current count */
    val count: Int = 0,
) {
    data class Selection(
        val targetIndex: Int,
        val media: Media? = null,
        val mediaSourceId: String? = null,
        val mediaSourcePosition: Int? = null,
    )
}
