package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.IntentCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Brings images from other apps into the app: resolves the image an intent carries (its data or
 * its shared stream), copies it into a local file and reads its size and EXIF orientation.
 */
class ImageProvider {

    /** Dismisses [dialog] if it is still showing. */
    fun dismissProgress(dialog: Dialog) {
        if (dialog.isShowing)
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                // The window was already gone.
            }
    }

    companion object {
        /** Folder under the app's cache where picked images are copied. */
        private const val folderName = "picked_images"

        /** A local image: where it is, its size and how it must be turned to be upright. */
        class ImageItem(var path: String, var uri: Uri? = null) {
            var width = 0
            var height = 0

            /** Clockwise rotation in degrees from the EXIF data; 0 when upright or unknown. */
            var orientation = 0
            var flippedHorizontally = false
            var flippedVertically = false

            /** When the photo was taken, in milliseconds since the epoch, from the EXIF data; 0 when unknown. */
            var epochDate = 0L

            val extension: String
                get() = path.substringAfterLast('.', "").lowercase(Locale.ROOT)

            val isPng: Boolean
                get() = extension == "png"
        }

        /** Where [writeToStream] writes an image. */
        class ImageCallback(val file: File)

        /** Recognizes image files by their extension. */
        object imageTypes {
            private val extensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")

            fun isImage(name: String): Boolean = name.substringAfterLast('.', "").lowercase(Locale.ROOT) in extensions
        }

        @JvmStatic
        fun create(): ImageProvider = ImageProvider()

        /** The local image at [url] (a file path or file URL), or null when there is none. */
        fun fromUrl(url: String): ImageItem? {
            val path = if (url.startsWith("file:")) Uri.parse(url).path ?: return null else url
            val file = File(path)
            return if (file.isFile) readImageInfo(file) else null
        }

        /** The size and orientation of the image in [file], or null when it is no readable image. */
        fun readImageInfo(file: File): ImageItem? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null

            val image = ImageItem(file.path, Uri.fromFile(file)).apply {
                width = bounds.outWidth
                height = bounds.outHeight
            }
            FileInputStream(file).use { readExif(image, it) }
            return image
        }

        /** Reads the EXIF orientation of [stream] into [image]; returns the failure instead of throwing. */
        fun readExif(image: ImageItem, stream: InputStream): Throwable? = try {
            val exif = ExifInterface(stream)
            // EXIF dates read "2024:05:31 14:02:11" in the camera's local time; an unreadable one
            // leaves the date unknown.
            image.epochDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let {
                runCatching { java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }.getOrNull()
            } ?: 0L
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> image.orientation = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> image.orientation = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> image.orientation = 270
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> image.flippedHorizontally = true
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> image.flippedVertically = true
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    image.orientation = 90
                    image.flippedHorizontally = true
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    image.orientation = 270
                    image.flippedHorizontally = true
                }
            }
            null
        } catch (e: Exception) {
            e
        }

        /** Copies [input] into the callback's file; closes [input] when [close] is set. */
        fun writeToStream(callback: ImageCallback, input: InputStream, close: Boolean) {
            try {
                callback.file.parentFile?.mkdirs()
                callback.file.outputStream().use { input.copyTo(it) }
            } finally {
                if (close)
                    input.close()
            }
        }

        /** The image an intent carries: its data, or the stream it shares. */
        private fun Intent.imageUri(): Uri? =
            data ?: IntentCompat.getParcelableExtra(this, Intent.EXTRA_STREAM, Uri::class.java)
            ?: clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri

        /** Copies the image behind [uri] into the app's cache and reads its info. */
        private fun copyLocal(context: Context, uri: Uri): ImageItem? {
            if (uri.scheme == "file")
                return uri.path?.let { fromUrl(it) }

            val name = context.contentResolver.getType(uri)?.substringAfter('/')?.let { "image_${System.currentTimeMillis()}.$it" }
                ?: "image_${System.currentTimeMillis()}.jpg"
            val target = File(File(context.cacheDir, folderName), name)
            val input = context.contentResolver.openInputStream(uri) ?: return null
            writeToStream(ImageCallback(target), input, true)
            return readImageInfo(target)?.also { it.uri = uri }
        }

        /**
         * Copies the image [intent] carries into a local file while a progress dialog with
         * [progressMessage] shows, then calls [action] on the UI thread with it, or with null when
         * there is none. Dismissing the dialog cancels the delivery.
         */
        fun fetchImage(intent: Intent, activity: Activity, progressMessage: Int, action: (ImageItem?) -> Unit) {
            val provider = create()
            @Suppress("DEPRECATION")
            val dialog = ProgressDialog(activity).apply {
                setMessage(activity.getString(progressMessage))
                isIndeterminate = true
                show()
            }
            val progress = WeakReference<Dialog?>(dialog)
            val appContext = activity.applicationContext
            val scope: CoroutineScope = (activity as? LifecycleOwner)?.lifecycleScope ?: GlobalScope

            scope.launch {
                val image = try {
                    withContext(Dispatchers.IO) { intent.imageUri()?.let { copyLocal(appContext, it) } }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logThrowable(6, e)
                    null
                }

                // Nothing is delivered once the user dismissed the dialog.
                if (progress.get()?.isShowing != true)
                    return@launch

                if (image != null)
                    provider.handleFetchedImage(activity, progress, kotlin.jvm.internal.Ref.BooleanRef(), action, image)
                else
                    provider.handleFetchedImageNoResult(progress, action)
            }
        }

        fun fromIntent(intent: Intent, activity: Activity, progressMessage: Int, action: (ImageItem?) -> Unit) =
            fetchImage(intent, activity, progressMessage, action)

        /** Handles the result of an image pick: [data] is the returned intent, null when cancelled. */
        fun processResult(data: Intent?, activity: Activity, progressMessage: Int, action: (ImageItem?) -> Unit) {
            if (data == null)
                action(null)
            else
                fetchImage(data, activity, progressMessage, action)
        }
    }
}
