/*
 * Acts as a float callback during QR image uploads, posting a delayed progress bus event tagged
 * with the logo or image picking flow.
 */
package com.dorderio.app.viewmodel.businesscard

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BusEvent
import com.dorderio.app.viewmodel.qrcode.QrViewField

class QrImageUploadProgressListener(
    val eventId: String,
    val field: QrViewField,
    val viewModel: DigitalCardViewModel
) : (Float) -> Boolean {

    /**
     * The value is not put into the event.
     */
    fun reportUploadProgress(value: Float): Boolean {
        BusEvent(
            "cmdPhotoUploadProgressUpdate",
            eventId,
            pickingFlow = if (field == QrViewField.AddLogo) MediaPickingFlow.QR_LOGO else MediaPickingFlow.QR_IMAGE
        ).postDelayed()
        // True while uploadJobs still holds an entry for this field.
        return viewModel.uploadJobs.containsKey(field)
    }

    override fun invoke(value: Float): Boolean = reportUploadProgress(value)
}
