/*
 * Builds a suspend task that places a picked media item on the design editor canvas, run with a
 * weak reference to the editor activity as its receiver. Media that is not uploadable is added
 * directly by its thumbnail URL. Other media is resized to a file, base64-encoded, and added under
 * a random upload id that is recorded in the activity's set of uploading ids. Editor UI calls go
 * through mainThread, and any non-cancellation failure is logged and reported to the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.encodeBase64
import com.dorderio.app.utilities.urlForCaching
import com.dorderio.core.util.Logger
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.mainThread
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException
import com.dorderio.core.util.ref

/**
 * Nothing runs here; the returned lambda does the work once it is invoked with a WeakRefHolder
 * receiver.
 */
fun AddPhotoToCanvas(
    media: Media,
    size: Size,
    scaleFactor: Float,
    editor: DesignEditorActivity,
    flow: MediaPickingFlow
): suspend WeakRefHolder<DesignEditorActivity>.() -> Unit = task@{
    // A fresh UUID per call keeps concurrent adds from sharing an entry in the uploading-ids set,
    // and the same id is passed to editor.addImage.
    val base64UploadId = "BASE64_${UUID.randomUUID()}"

    // Cancellation is rethrown, any other failure is reported below
    val result = try {
        Result.success(run {
            // Zero dimensions are replaced before sizing, so a 0×300 media becomes 200×300; this
            // changes the media object itself.
            if (media.size.width == 0f)
                media.size.width = 200f
            if (media.size.height == 0f)
                media.size.height = 200f
            // If the activity has already been collected, the whole task ends without adding
            // anything or reporting an error.
            val (joSize, joPosition) = DesignEditorActivity.calculateImageSizes(ref.get() ?: return@task, media.size, size, scaleFactor)

            // Adds the image described by the given JSON on the main thread
            suspend fun addImage(json: JSONObject): Boolean = mainThread {
                editor.addImage(media, json, joSize, joPosition, base64UploadId, flow)
            }

            Logger.debug("media.thumbUrl: ${media.thumbUrl}")

            // Non-uploadable media skips resizing and never registers an upload id.
            if (!media.isUploadable) {
                Logger.info("Editor: addPhotoToCanvas, !isUploadable")
                val json = JSONObject().put("url", media.thumbUrl)
                if (editor.usePreload)
                    json.put("preload", media.thumbUrl)

                return@run addImage(json)
            }

            val file = EditorUploader.resizePhoto(
                ref.get() ?: return@task,
                media,
                EditorUploader.PhotoResizingLogic.Base64Thumb,
                "transient${media.urlForCaching}",
            )

            // This ends the task directly, so the failure handling below does not run.
            if (file == null || !file.exists()) {
                mainThread { editor.showPhotoUnavailable() }
                return@task
            }

            // The id is registered before encoding, so the failure path can find and remove it.
            ref.get()?.let { DesignEditorActivity.uploadingImageIds(it) }?.add(base64UploadId)

            mainThread { editor.addImageAtCanvasToEditor() }

            val base64 = file.encodeBase64()

            Logger.info("Editor: addPhotoToCanvas, base64")

            val json = JSONObject().put("base_64", base64)

            addImage(json)
        })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    result.onFailure { e ->
        "add image failed".logException(e)

        // This is true only if the id was still registered; it is false if the activity is gone or
        // the failure came before registration.
        val id = ref.get()?.let { DesignEditorActivity.uploadingImageIds(it) }?.remove(base64UploadId) == true

        mainThread { editor.showUploadError(id, e) }
    }
}

// Runs on the main thread when no resized photo file could be obtained
private fun DesignEditorActivity.showPhotoUnavailable() {
}

// Runs on the main thread once the resized photo file is ready
private fun DesignEditorActivity.addImageAtCanvasToEditor() {
}

// Runs on the main thread after adding the image failed
private fun DesignEditorActivity.showUploadError(
    id: Boolean,
    e: Throwable
) {
}
