/*
 * Opens a shared file as a video-only slideshow once storage access is granted. fileFrom copies or
 * downloads the intent's file into the cache directory, reporting progress and handing over any
 * network call. The file is then decoded as an image to prove it is readable, and only then is its
 * URI passed to handleUri. A failure at any stage shows a toast, but only while the screen is
 * running.
 */
package com.dorderio.app

import android.graphics.Bitmap
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.fileCacheDir
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showToastRes
import okhttp3.Call
import java.io.File

class GifSegmentRedirectActivity : VideoProjectRedirectActivity() {
    override val isSlideshow = true
    override val isVideoOnly = true

    fun showFetchingFile(fileName: String) {
        progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, fileName))
    }

    fun onFileFetched(file: File?, mimeType: String?) {
        if (file != null) {
            // The decode starts only while the activity is still alive, since the fetch callback
            // can arrive after the screen is gone.
            if (isAlive())
                loadImage(file).fetch(this) { onBitmapFetched(file, mimeType, it) }
        } else if (isRunning()) {
            showToastRes(R.string.the_selected_file_seems_to_be_missing)
        }
    }

    fun startDownload(call: Call) {
        showProgress(R.string.this_may_take_a_while, R.string.downloading_file)
        // Dismissing the dialog during a download cancels the network call and closes the screen.
        // This replaces the listener set at creation, which only closed it.
        progressDialog?.setOnDismissListener { call.cancel(); finish() }
    }

    private fun onBitmapFetched(file: File, mimeType: String?, thumb: Bitmap?) {
        if (thumb != null) {
            // The bitmap only proves the file can be decoded
            thumb.recycle()
            handleUri(file.fileToUri(), mimeType)
        } else if (isRunning()) {
            showToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
    }

    override val permissionRationale
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override fun onStorageAccessGranted() {
        Analytics.logEvent("Open GIF segment")

        showProgress(R.string.loading)

        val targetDir = fileCacheDir()
        // Without a cache directory there is nowhere to store the file, so nothing is fetched.
        if (targetDir != null) {
            fileFrom(intent, targetDir, true,
                onFetching = { showFetchingFile(it) },
                onCall = { startDownload(it) }) { file, mimeType -> onFileFetched(file, mimeType) }
        } else if (isRunning()) {
            showToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
    }
}
