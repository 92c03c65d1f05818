package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.provider.MediaStore
import com.dorderio.businesscards.R
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoProvider {

    companion object {

        fun fromCameraAndGallery(
            scope: CoroutineScope,
            createIntent: suspend () -> Intent,
            callback: (Intent) -> Unit
        ) {
            // createIntent may block, so it runs on IO, while callback always runs on Main.
            scope.launch(Dispatchers.IO) {
                val intent = createIntent()

                withContext(Dispatchers.Main) {
                    callback(intent)
                }
            }
        }

        fun fetchVideo(
            activity: Activity,
            data: Intent?,
            forceRealPath: Boolean,
            progressRef: WeakReference<Dialog>,
            action: (VideoResult?) -> Unit
        ) {
            activity.doAsync {
                val error = try {
                    var permissionError = false
                    // A null intent, a capture action, or data pointing at the shared content URI
                    // all mean the video was written to that content URI rather than returned in
                    // the intent.
                    val video = if (data == null || data.action == MediaStore.ACTION_VIDEO_CAPTURE || data.dataString.let { d ->
                            d != null && d in contentUri.toString()
                        })
                        // If the activity behind ref is gone, the whole task returns without
                        // calling action or dismissing the dialog.
                        storeFromContentUriAsync(ref.get() ?: return@doAsync, forceRealPath)
                    else if (data.data != null || data.hasExtra(Intent.EXTRA_STREAM)) {
                        // This branch is only entered when data or EXTRA_STREAM is present, which
                        // the non-null assertion relies on.
                        val uri = data.findUri()!!
                        storeFromUri(uri, ref.get() ?: return@doAsync, forceRealPath).also {
                            // Nothing could be read, so check whether access was refused
                            if (it == null)
                                permissionError = (ref.get() ?: return@doAsync)
                                    .isPermissionDenied(Permissions.MediaPermissions.videoPermission)
                        }
                    } else if (data.action == null)
                        storeFromContentUriAsync(ref.get() ?: return@doAsync, forceRealPath)
                    else
                        null

                    if (video != null)
                        ref.get()?.notifyVideoCreated(video.path)
                    else if (!permissionError)
                        // A denied permission is expected and handled by the prompt below, so only
                        // other failures are logged.
                        logException(Exception("Failed to create video from intent ${data?.toReadableString()}"))

                    // Results are only delivered while the progress dialog is still up
                    if (progressRef.get()?.isShowing == true)
                        runOnUi { current ->
                            progressRef.get()?.let { dismissProgress(it) }

                            if (!permissionError) {
                                action(video)
                            } else {
                                current.createAlertFromRes(R.string.video_requires_storage_permission) {
                                    setPositiveButton(this) {
                                        current.askPermissions(0, Permissions.MediaPermissions.videoPermission)
                                    }
                                    // Cancelling the permission prompt still delivers the null
                                    // result so the caller is not left waiting.
                                    setCancelButton(this) { action(video) }
                                }.display()
                            }
                        }

                    null
                } catch (t: Throwable) {
                    // Coroutine cancellation must keep propagating rather than be reported to the
                    // caller as a failed fetch, so it is rethrown before logging.
                    if (t is CancellationException)
                        throw t

                    logThrowable(6, t)
                    t
                }

                // Any thrown error still closes the dialog and reports a null result, but only
                // while the dialog is showing.
                if (error != null && progressRef.get()?.isShowing == true)
                    runOnUi {
                        progressRef.get()?.let { dismissProgress(it) }
                        action(null)
                    }
            }
        }
    }
}
