/*
 * Compares a new QR view state with the one last rendered into a QrFields holder, and chooses
 * between a full list reload and refreshing single fields. On the first pass or a view mode
 * change, the mode-specific and shared field maps are replaced outright, and image upload progress
 * is reset to -1. Otherwise each known field is compared with its new entry: an intValue change
 * forces a full reload, while changed image, birthday, thumbnail or frame preview fields are
 * queued through addItemToEnd. The holder's maps, first-load flag and state are written at the
 * end, so the next call compares against this one.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.dorderio.app.viewmodel.qrcode.Validation

internal class QrFieldsRenderState(
    private val fields: QrFields,
    private val newState: QrViewState
) {
    /**
     * Compares the new view model state with the previous one and marks the changed fields for update.
     * @return true if the whole list needs to be reloaded.
     */
    operator fun invoke(): Boolean {
        var modified = false
        fun QrViewField.isImage() = type == QrViewFieldType.IMAGE

        val newStates = newState.textFieldsForMode
        val newSharedState = newState.commonQrFields
        // After a mode switch the old maps are not compared field by field; they are replaced and
        // a full reload follows.
        if (fields.isFirstLoad || newState.viewMode != fields.state?.viewMode) {
            fields.fieldStates = newStates
            fields.previousStates = newSharedState
            modified = true
            // Reset the upload progress of all image fields
            val allFields = (newStates + newSharedState).keys.toList()
            allFields.asSequence()
                .filter { it.isImage() }
                .map { it.name }
                .forEach { apiName ->
                    fields.uploadProgressMap[apiName] = -1
                }
        } else {
            val previousStates = fields.fieldStates
            if (newStates != previousStates) {
                // With no previous map there is nothing to compare, so the new map is just stored.
                if (previousStates != null) {
                    previousStates.forEach { (field, state) ->
                        val newFieldState = newStates[field] ?: return@forEach
                        // Once modified is set, a full reload is coming, so later fields skip the
                        // targeted refreshes below.
                        if (newFieldState.intValue != state.intValue) {
                            modified = true
                            return@forEach
                        }

                        // Example: a text field that changes only its value is not queued here
                        // unless its thumbUrl also differs.
                        if (!modified && (newFieldState != state && (field.isImage() || field == QrViewField.Birthday) || newFieldState.thumbUrl != state.thumbUrl)) {
                            fields.addItemToEnd(field)

                            // An empty logo field is refreshed together with the card image
                            if (field == QrViewField.AddCardImage) {
                                val imageFieldChecked = if (newState.viewMode == QrViewMode.BusinessCard || newState.viewMode == QrViewMode.DigitalCard) {
                                    QrViewField.AddLogo
                                } else {
                                    QrViewField.AddLogoOrPhoto
                                }

                                newStates[imageFieldChecked]?.value?.takeIf(String::isEmpty)?.let {
                                    fields.addItemToEnd(imageFieldChecked)
                                }
                            }
                            return@forEach
                        }

                        // Only the validation state of the slug is refreshed
                        if (field == QrViewField.Slug) {
                            val slugState = newFieldState.viewState
                            val oldSlugState = state.viewState

                            // A change in validation always refreshes; a field that stays in ERROR
                            // refreshes only when its message text changed.
                            if (slugState.validation != oldSlugState.validation || (slugState.validation == Validation.ERROR && slugState.fieldMessage != oldSlugState.fieldMessage))
                                fields.updateFieldState(field, "validation")
                        }
                    }
                }

                fields.fieldStates = newStates
            }

            val previousSharedState = fields.previousStates
            if (newSharedState != previousSharedState) {
                if (previousSharedState != null) {
                    previousSharedState.forEach { (field, state) ->
                        val newFieldState = newSharedState[field] ?: return@forEach
                        if (newFieldState.intValue != state.intValue) {
                            modified = true
                            return@forEach
                        }

                        // Unlike the mode-specific loop, this single check guards every targeted
                        // refresh below.
                        if (modified)
                            return@forEach

                        // Because && binds tighter than ||, a FRAME_PREVIEW field is queued on
                        // every change to the shared map, even when its own state is equal.
                        if (newFieldState != state && field.isImage() || newFieldState.thumbUrl != state.thumbUrl || field.type == QrViewFieldType.FRAME_PREVIEW)
                            fields.addItemToEnd(field)
                    }
                }

                fields.previousStates = newSharedState
            }
        }

        // The full reload runs at most once per call, after all targeted items have been queued.
        if (modified) fields.reloadAndNotify()
        fields.isFirstLoad = false
        fields.state = newState
        return modified
    }
}
