package com.dorderio.app.fragments.tour

import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.core.util.textString
import kotlinx.coroutines.delay

/**
 * Debounces a text change: the query is written to the model only if the field still holds it 300
 * ms later.
 */
suspend fun scheduleSearchQueryUpdate(
    query: String,
    holder: QrFields.TextFieldViewHolder,
    model: QrViewModel,
    field: QrViewField
) {
    suspend fun applySearchQueryUpdate() {
        // Cancelling the calling coroutine during this delay drops the update.
        delay(300L)
        // Only apply the query if the text has not changed during the delay
        if (query == holder.inputLayout.editText?.textString())
            model.updateFieldValue(field, query)
    }

    applySearchQueryUpdate()
}
