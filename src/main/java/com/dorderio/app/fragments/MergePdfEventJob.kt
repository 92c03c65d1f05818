/*
 * Copies each URI carried by a bus event into a resolved folder, reporting progress per copied
 * file, then merges the copies into a PDF in the target folder. The first URI that yields no file
 * stops the loop and sends one failure event instead of merging. All status goes through
 * files.sendEvent with statusRequired set. A missing folder, activity or copy result ends the run
 * without any event.
 */
package com.dorderio.app.fragments

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.mergePdfs
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.copyFromUri
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.withContext

class MergePdfEventJob(
  private val event: BusEvent,
  private val files: ConvertFiles
) {
  suspend fun run() {
    // The folder is resolved on the background dispatcher; a null folder returns before anything
    // is copied.
    val folder = withContext(backgroundDispatcher()) { files.resolveFolder() } ?: return
    val uris = event.data as List<Uri>
    val userPrefs = userPreferences()
    var failedUrl: String? = null

    // Keeps each copied file with the download URL returned beside it; this map is what mergePdfs
    // receives.
    val filesAndInaccessibleExternalPaths = mutableMapOf<File, String>()

    for (uri in uris) {
      // The counter is new for each URI, so the percentage counts only that file's progress
      // callbacks.
      val page = AtomicInteger()
      val ba = files.activity ?: return
      // A null result ends the whole run silently, while a result with a null file counts as a
      // failed URI.
      val (file, downloadUrl) = ba.copyFromUri(
        null,
        uri,
        folder,
        image = true,
        onProgress = { activity, index -> reportMergeProgress(files, uri, page, uris, activity, index) },
        writeTo = folder,
      ) ?: return

      if (file != null)
        filesAndInaccessibleExternalPaths[file] = downloadUrl
      else {
        failedUrl = uri.toString()
        // Only the first failure is reported, and files already copied are not merged.
        break
      }
    }

    if (failedUrl != null) {
      files.sendEvent(
        FileTransferEvent(
          "cmdPdfMergeFail",
          failedUrl,
          0,
          0,
          true,
          false,
          """${getStringWithArgs(R.string.failed_to_process_s, "PDF")}
${getStringRes(R.string.the_selected_file_seems_to_be_missing)}"""
        ),
        statusRequired = true
      )
    } else {
      files.sendEvent(null, statusRequired = true)

      // Without a toolbar activity the run ends after the null event; merge errors come back as a
      // string for reportMergeFailure.
      mergePdfs(
        files.toolbarActivity ?: return,
        filesAndInaccessibleExternalPaths,
        files.targetFolder,
        userPrefs
      ) { reportMergeFailure(files, it) }
    }
  }

  companion object {
    /**
     * Percent is the incremented counter times 100 divided by the URI count in integers, e.g. with
     * 3 URIs: 33, 66, 100.
     */
    private fun reportMergeProgress(
      files: ConvertFiles,
      uri: Uri,
      page: AtomicInteger,
      urls: List<Uri>,
      ba: FragmentActivity,
      index: String
    ) {
      val transferId = uri.toString()
      val action = PdfConvertService.Action.MERGE_PDF
      files.sendEvent(
        FileTransferEvent(
          "cmdPdfMergeProgress",
          transferId,
          0,
          (page.incrementAndGet() * 100) / urls.size,
          false,
          false,
          // Always set the current status as the message and the action type in the bottom line
          """${getStringWithArgs(R.string.trying_to_read_s, index)}
${action.title}"""
        ),
        statusRequired = true
      )
    }

    /**
     * The message reuses the TTF selection string with "TTF" replaced by "PDF".
     */
    private fun reportMergeFailure(files: ConvertFiles, it: String) {
      files.sendEvent(
        FileTransferEvent(
          "cmdPdfMergeFail",
          it,
          0,
          0,
          true,
          false,
          """${getStringWithArgs(R.string.failed_to_process_s, "PDF")}
${getStringRes(R.string.please_select_a_ttf_file).replace("TTF", "PDF")}"""
        ),
        statusRequired = true
      )
    }
  }
}
