/*
 * Adds an image from the incoming intent to a video project as an overlay, once storage access is
 * granted. ImageProvider resolves the intent first, and any result goes straight to handleUri. If
 * it resolves nothing, the intent's content is copied into a temp file under a progress dialog,
 * and dismissing that dialog ends the activity. The copied file is then parsed as SVG off the main
 * thread. Only a parsable file reaches handleUri, tagged "svg"; other failures show a toast if the
 * activity is still running.
 */
package com.dorderio.app

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.pictureOrNull
import com.dorderio.app.utilities.tempFile
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.io
import com.dorderio.core.util.launchWithActivity
import com.dorderio.core.util.runWithActivity
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showToastRes
import com.pixplicity.sharp.Sharp

@StabilityInferred(parameters = 1)
class ImageOverlayRedirectActivity : VideoProjectRedirectActivity() {

  override var isVideoOnly = false

  override val isSlideshow = true

  override val permissionRationale
    get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

  override val forceAdd = true

  override fun onStorageAccessGranted() {
    Analytics.track("Add image overlay to sampleApp project")
    ImageProvider.fromIntent(intent, this, R.string.loading) { result ->
      if (result != null) {
        handleUri(result.path)
      } else {
        // Nothing resolved from the intent, so copy its content into a local file first
        showProgress(R.string.loading)
        // Until a download starts, dismissing the dialog only finishes the activity;
        // onDownloadStarted later replaces this listener with one that also cancels the call.
        progressDialog?.setOnDismissListener { finish() }

        val target = tempFile()
        if (target != null) {
          fileFrom(
            intent,
            target,
            deleteSourceOnSuccess = true,
            onFetchingFile = { name ->
              progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, name))
            },
            onDownloadStarted = { call ->
              showProgress(R.string.this_may_take_a_while, R.string.downloading_file)
              progressDialog?.setOnDismissListener {
                // The call is cancelled before finish so the download does not keep running after
                // the activity closes.
                call.cancel()
                finish()
              }
            },
            onFileHandled = { file, _ ->
              if (file != null) {
                // Loading and parsing run on the io dispatcher, and each outcome is posted back
                // through runWithActivity.
                launchWithActivity(scope = lifecycleScope, dispatcher = io) {
                  val image = Sharp.loadFile(file)

                  // Only open the file as SVG when it can be parsed
                  if (image.pictureOrNull() == null) {
                    runWithActivity {
                      if (running)
                        showToastRes(R.string.we_could_not_process_your_request_at_this_time)
                    }
                  } else {
                    runWithActivity {
                      // The activity may have closed while the file was parsing, so handleUri is
                      // called only if it is still alive.
                      if (isAlive())
                        handleUri(file.path, "svg")
                    }
                  }
                }
              } else if (running) {
                showToastRes(R.string.the_selected_file_seems_to_be_missing)
              }
            }
          )
        } else if (running) {
          showToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
      }
    }
  }
}
