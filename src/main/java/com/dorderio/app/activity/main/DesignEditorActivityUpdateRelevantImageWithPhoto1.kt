/*
 * Builds a base64 thumbnail of a picked photo and passes it to the editor activity, which is held
 * only weakly, so a destroyed activity ends the work. The upload id is registered as pending
 * before encoding. On failure the id is removed again, and the failure handler reports the error
 * on the UI thread.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.mediaKey
import com.dorderio.app.utilities.toBase64
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.uiThread
import java.util.concurrent.CancellationException
import com.dorderio.core.util.ref

/** Creates a base64 thumbnail of the photo in the background and hands it to the activity. */
internal suspend fun WeakRefHolder<DesignEditorActivity>.updateRelevantImageWithPhoto(
    photo: Media,
    flow: MediaPickingFlow,
    justLicensed: Boolean,
    base64UploadId: String
) {
    val result: Result<Boolean> =
    try
    {
        // If the activity is already gone, nothing is shown or reported.
        val a = ref.get() ?: return

        val thumb = EditorUploader.resizePhoto(a, photo, EditorUploader.PhotoResizingLogic.Base64Thumb, "transient${photo.mediaKey()}")

        if (thumb == null || !thumb.exists())
        {
            uiThread { hideProgress() }
            return
        }

        ref.get()?.pendingBase64UploadIds?.add(base64UploadId)

        uiThread { updateUploadState() }

        val base64Thumb = thumb.toBase64()

        thumb.delete()

        Result.success(
            uiThread {
                updateRelevantImageWithPhoto1_onSuccess(
                    flow = flow,
                    photo = photo,
                    base64Thumb = base64Thumb,
                    justLicensed = justLicensed,
                    base64UploadId = base64UploadId
                )
            }
        )
    } catch(e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, instead of the cancel being logged and
        // shown as an error.
        throw e
    } catch  (e: Throwable) {
        Result.failure(e)
    }

    val e = result.exceptionOrNull()

    if (e != null) {
        "update image with photo failed".logException(e)

        // A missing activity or an id that was never added both give false, so progress is then
        // hidden here rather than by the failure handler.
        val removed = ref.get()?.pendingBase64UploadIds?.remove(base64UploadId) == true

        uiThread {
            if (!removed) hideProgress()
            updateRelevantImageWithPhoto1_onFailure(
                removed = removed,
                t = e
            )
        }
    }
}
