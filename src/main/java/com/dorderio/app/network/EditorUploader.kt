package com.dorderio.app.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.system.ErrnoException
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.mediaKey
import com.dorderio.app.utilities.reportEditorError
import com.dorderio.app.utilities.resizeBitmap
import com.dorderio.app.utilities.saveBitmap
import com.dorderio.app.utilities.showFileError
import com.dorderio.app.utilities.tempFolder
import com.dorderio.app.utilities.transformBitmap
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.businesscards.R
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.getBooleanRes
import com.dorderio.core.base.getDisplayMetrics
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toFile
import com.dorderio.core.util.useSuspending
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

/** How a size is scaled into a square: [FIT] keeps the longer side inside it, [FILL] makes the shorter side cover it. */
private enum class Aspect { FIT, FILL }

/** [size] scaled, keeping its aspect ratio, so that it fits or fills a square of [side] pixels as [aspect] says. */
private fun fitSize(side: Float, size: Size, aspect: Aspect): Size {
    if (size.widthValue <= 0f || size.heightValue <= 0f) return Size(size.widthValue, size.heightValue)
    val longest = max(size.widthValue, size.heightValue)
    val shortest = min(size.widthValue, size.heightValue)
    val factor = if (aspect == Aspect.FIT) side / longest else side / shortest
    return Size(size.widthValue * factor, size.heightValue * factor)
}

/**
 * Uploads picked [photos] for the editor and brand kit screens: each photo is resized as
 * [resizingLogic] says (into [folder], or the temp folder), uploaded, and announced with a
 * "cmdPhotoUploaded" event that carries the [flow], the [data] and, as its text, the [item] key
 * (the photo's own key when none is given). Progress goes out as "cmdPhotoUploadProgressUpdate".
 */
@Suppress("DEPRECATION")
open class EditorUploader(
    private val context: Context,
    private val photos: List<Media>,
    private val resizingLogic: PhotoResizingLogic,
    private val folder: File? = null,
    private val flow: MediaPickingFlow? = null,
    private val data: Any? = null,
    private val item: String? = null
) {
    /** Photos whose upload has not finished yet. */
    private val uploads: MutableList<Media> = Collections.synchronizedList(photos.toMutableList())

    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    /** The same as [upload]. */
    fun start() = upload()

    /** Starts the upload of every photo, one coroutine each; a "cmdPhotoUploadCancel" for one of their keys stops them. */
    fun upload() {
        if (photos.isEmpty()) return
        // Registered from the main queue: a cancel the screen posted for its previous upload while handling the
        // event that started this one is only delivered after that handling, and must not stop this upload.
        scope.launch { EventBus.getDefault().register(this@EditorUploader) }
        photos.forEachIndexed { thread, photo ->
            scope.launch {
                uploadPhotoAndReportError(photo, thread, photo.fileUrl ?: photo.url.orEmpty(), keyOf(photo))
            }
        }
    }

    private fun keyOf(photo: Media): String = item ?: photo.mediaKey()

    private suspend fun uploadPhotoFile(photo: Media, thread: Int, url: String, key: String) {
        try {
            val isSvg = photo.confirmedExtension == "svg" || url.endsWith(".svg", ignoreCase = true)
            // An svg is uploaded as it is; every other photo is resized first.
            val file = if (isSvg)
                url.toFile()
            else
                withContext(Dispatchers.IO) {
                    resizePhoto(context, photo, resizingLogic, "upload_${key.hashCode().toUInt()}_$thread.jpg", folder)
                } ?: throw IOException("Photo could not be prepared: $url")

            val result = CompletableDeferred<String?>()
            val started = scope.uploadFileToS3(
                file, "image", "images",
                confirmedExtension = if (isSvg) "svg" else null,
                progress = { value ->
                    photo.progress = value
                    notifyProgress(photo)
                    scope.isActive
                }
            ) { state, uploadedUrl, _, _ ->
                result.complete(if (state == FileUpload.COMPLETED) uploadedUrl else null)
            }
            if (started == null) result.complete(null)

            val uploadedUrl = result.await() ?: throw IOException("Upload failed: $url")

            photo.url = uploadedUrl
            photo.thumbUrl = uploadedUrl
            if (isSvg) photo.confirmedExtension = "svg"
            photo.progress = 1f

            uploads.remove(photo)
            BusEvent("cmdPhotoUploaded", key, thread, data = data, media = photo, pickingFlow = flow).post()
        } finally {
            uploads.remove(photo)
        }

        if (uploads.isEmpty())
            stopIfIdle()
    }

    private fun notifyProgress(photo: Media) {
        BusEvent(
            "cmdPhotoUploadProgressUpdate", keyOf(photo), (photo.progress * 100).toInt(),
            data = data, media = photo, pickingFlow = flow, progress = photo.progress
        ).post()
    }

    /** Ends the uploader once no photo is left to upload. */
    private fun stopIfIdle() {
        if (uploads.isEmpty())
            stop()
    }

    private fun stop() {
        scope.cancel()
        EventBus.getDefault().unregister(this)
    }

    /** Cancels the uploads when their screen asks to ("cmdPhotoUploadCancel" with the key), and says so with "cmdPhotoUploadCancelled". */
    fun onEventMainThread(event: BusEvent) {
        if (event.command != "cmdPhotoUploadCancel" || photos.none { keyOf(it) == event.text }) return
        stop()
        BusEvent("cmdPhotoUploadCancelled", event.text, data = data, pickingFlow = flow).post()
    }

    private suspend fun uploadPhotoAndReportError(
        photo: Media,
        thread: Int,
        url: String,
        key: String) {
        try {
            uploadPhotoFile(photo, thread, url, key)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops; every other failure is logged and
            // the photo's progress is reset to zero and reported.
            if (e is CancellationException) throw e

            logThrowable(6, e)
            photo.progress = 0f
            notifyProgress(photo)

            // Stopping is only attempted once no uploads remain queued.
            if (uploads.isEmpty())
                stopIfIdle()
        }
    }

    class JsonObjectTypeToken : TypeToken<JSONObject>() {}

    /** How far a picked photo is scaled down before it is uploaded or shown. */
    enum class PhotoResizingLogic {
        Original,
        Editor,
        Base64Thumb,
        CardLogo,
        CardAvatar,
        CardImage
    }

    companion object {
        /**
         * Scales [photo] down as [resizingLogic] says and writes it as [filename] in [folder], or in
         * the temp folder when none is given; null when the photo can't be read.
         */
        suspend fun resizePhoto(
            context: Context,
            photo: Media,
            resizingLogic: PhotoResizingLogic,
            filename: String,
            folder: File? = null
        ): File? = getRightlySizedImgFromAssetWithFilename(photo, resizingLogic, folder, filename, context)

        private suspend fun getRightlySizedImgFromAssetWithFilename(
            photo: Media,
            resizingLogic: PhotoResizingLogic,
            folder: File?,
            filename: String,
            context: Context
        ): File? {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            var bmp: Bitmap? = null

            return try {
                FileInputStream(photo.fileUrl!!.toFile()).useSuspending { fis ->
                    val decoded: Bitmap? = try {
                        BitmapFactory.decodeStream(fis)
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e

                        // Decode failures are reported here and turned into a null result, so the
                        // outer catch never sees them.
                        error(Exception("Failed to get image file, exc following, ${photo.size}", e))

                        withContext(mainDispatcher) {
                            // An ErrnoException goes through the editor error report when an
                            // activity is available, or the generic file error otherwise. Any
                            // other failure shows the missing-file message.
                            if (e is ErrnoException) {
                                val activity = context.findActivity()
                                if (activity != null)
                                    activity.reportEditorError("editor_error", e)
                                else
                                    context.showFileError()
                            } else
                                ResourceMessageHelper.showMessage(R.string.the_selected_file_seems_to_be_missing, context)
                        }

                        null
                    }

                    // A failed decode has already shown its message, so the block returns null and
                    // no file is written.
                    bmp = decoded ?: return@useSuspending null

                    val fitWidth = when (resizingLogic) {
                        PhotoResizingLogic.Original -> Float.MAX_VALUE
                        PhotoResizingLogic.Editor -> 2048f
                        PhotoResizingLogic.Base64Thumb -> {
                            val displayLongest = max(getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels).toFloat()
                            if (getBooleanRes(R.bool.is_tablet)) min(1280f, displayLongest) else min(1024f, displayLongest)
                        }
                        PhotoResizingLogic.CardLogo, PhotoResizingLogic.CardAvatar -> 480f
                        PhotoResizingLogic.CardImage -> 1056f
                    }

                    // A quarter turn swaps width and height, so the resize below passes them in
                    // reverse order.
                    val rotate = photo.orientation == 90 || photo.orientation == 270
                    val newSize = if (resizingLogic == PhotoResizingLogic.Original)
                        Size(photo.size.widthValue, photo.size.heightValue)
                    else
                        fitSize(fitWidth * 2, fitSize(fitWidth, photo.size, Aspect.FILL), Aspect.FIT)
                    newSize.also {
                        // Never scale up beyond the original photo
                        if (it.widthValue > photo.size.widthValue || it.heightValue > photo.size.heightValue) {
                            it.widthValue = photo.size.widthValue
                            it.heightValue = photo.size.heightValue
                        }
                    }

                    // A quarter turn swaps the target width and height
                    if (resizingLogic != PhotoResizingLogic.Original && newSize != photo.size || rotate)
                        bmp = bmp?.let { if (rotate) it.resizeBitmap(newSize.heightValue.toInt(), newSize.widthValue.toInt()) else it.resizeBitmap(newSize.widthValue.toInt(), newSize.heightValue.toInt()) }
                    if (photo.orientation != 0 || photo.flippedHorizontally || photo.flippedVertically)
                        bmp = bmp?.transformBitmap(photo.orientation, photo.flippedHorizontally, photo.flippedVertically)

                    // Without a destination folder, or a temp folder to fall back on, nothing is
                    // saved and the result is null.
                    val asset = folder ?: tempFolder ?: return@useSuspending null

                    bmp!!.saveBitmap(
                        filename,
                        asset,
                        when (resizingLogic) {
                            // Original keeps quality 95, card images are saved at full quality,
                            // and the other modes use 90.
                            PhotoResizingLogic.Original -> 95
                            PhotoResizingLogic.CardLogo, PhotoResizingLogic.CardAvatar, PhotoResizingLogic.CardImage -> 100
                            else -> 90
                        }
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error(Exception("Failed to get image file, exc following, ${photo.size}", e))
                // The toast is delayed so it shows outside this failing call before the exception
                // is rethrown.
                runDelayed { context.showToastRes(R.string.the_selected_file_seems_to_be_missing) }
                throw e
            } finally {
                // The bitmap is recycled on every path, including early returns and exceptions.
                bmp?.recycle()
                bmp = null
            }
        }
    }
}
