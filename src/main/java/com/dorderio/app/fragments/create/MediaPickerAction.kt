/*
 * A closed set of picker actions: tapping media at a source index, refreshing one source, or
 * resetting everything.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media

sealed interface MediaPickerAction {
    data class ClickPosition(val sourceId: String, val index: Int, val media: Media) : MediaPickerAction

    data class MediaSourceRefresh(val sourceId: String) : MediaPickerAction

    object Reset : MediaPickerAction
}
