/*
 * Turns an incoming PDF view intent into either an editor session or a viewer launch. Once storage
 * access is granted, it checks PDF access and waits for config. It then copies the PDF to a temp
 * file off the main thread and records the original external path in preferences. Finally it picks
 * a route: straight to `openPdfWithOptions`, a list dialog offering edit or view, or the editor
 * for a matched project. Throughout, the progress dialog's dismiss listener is swapped at each
 * stage to do that stage's cleanup, and `ensureValidState` dismisses the dialog to fire whichever
 * listener is installed.
 */
package com.dorderio.app

import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canOpenFile
import com.dorderio.app.utilities.checkPdfAccess
import com.dorderio.app.utilities.checkPdfViewer
import com.dorderio.app.utilities.createTempPdfFile
import com.dorderio.app.utilities.getProjectForFile
import com.dorderio.app.utilities.isEditorAvailable
import com.dorderio.app.utilities.isPdfAllowed
import com.dorderio.app.utilities.isPdfOptionsEnabled
import com.dorderio.app.utilities.openPdfWithOptions
import com.dorderio.app.utilities.openProject
import com.dorderio.app.utilities.runWithProject
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.editor
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.resourceString
import com.dorderio.core.util.createListAlert
import com.dorderio.core.util.deleteSafely
import com.dorderio.core.util.encode
import com.dorderio.core.util.fetchPdfFile
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showToast
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Handles PDF files opened from other apps, either importing them as a project for the in-app editor or opening
 * them for viewing, optionally letting the user choose between the two.
 */
class PdfRedirectActivity : FileHandlerActivity() {

  override val targetPath: String = "android.permission.READ_EXTERNAL_STORAGE"

  override val layoutId: Int
    get() = R.layout.activity_container_no_toolbar

  override val permissionRationale: Int
    get() = R.string.s_needs_access_to_your_external_storage_for_you_to_edit_a_pdf

  /** Whether the activity can still show something. */
  private val isAttached: Boolean
    get() = !isFinishing && !isDestroyed

  /**
   * Dismisses the progress dialog, whose dismiss listener then cleans up; false when none was
   * showing any more (the user closed it).
   */
  private fun ensureValidState(): Boolean = hideProgress()

  override fun onStorageAccessGranted() {
    val referrer = ActivityCompat.getReferrer(this)?.toString()?.removePrefix("android-app://") ?: "unknown"
    Analytics.logEvent("Open file", mapOf("via" to "action_view", "referrer" to referrer, "extension" to "PDF"))

    val userPrefs = userPreferences

    checkPdfAccess { granted ->
      if (!granted) {
        showToast(R.string.we_could_not_process_your_request_at_this_time)
        // Dismissing the progress dialog runs whatever dismiss listener is set at that moment.
        ensureValidState()
      } else lifecycleScope.launchSafely {
        Dorderio.configRepository().withConfig()

        // Returns the local copy, or null when nothing could be read, paired with the external
        // path that could not be opened directly.
        val (file, inaccessibleExternalPath) = withContext(ioDispatcher) {
          val sourceIntent = intent
          val fileDir = createTempPdfFile()
          val downloadDir = createTempPdfFile()
          fetchPdfFile(
            sourceIntent,
            fileDir = fileDir,
            canAccessOriginalFile = canOpenFile(referrer),
            requirePdf = true,
            onFetchingFile = { name ->
              progressDialog?.setProgressMessage(formattedString(R.string.fetching_file_s, name))
            },
            downloadDir = downloadDir,
            onDownloadStarted = { call ->
              showProgress(R.string.this_may_take_a_while, R.string.downloading_file)
              progressDialog?.setOnDismissListener {
                call.cancel()
                finish()
              }
            }
          )
        }

        // The activity may have finished while the fetch was running, so the temp copy is deleted
        // rather than left behind.
        if (!isAttached) {
          file?.deleteSafely()
          return@launchSafely
        }

        if (file == null) {
          showToast(R.string.unable_to_read_selected_pdf)
          finish()
          return@launchSafely
        }

        // Remember the original path of the fetched file, if there is one
        val prefsKeyOriginalPathForPathReference = "prefsKeyOriginalPathForPath_" + file.path
        val editor = userPrefs.editor()
        (if (inaccessibleExternalPath != null)
          editor.putString(prefsKeyOriginalPathForPathReference, inaccessibleExternalPath.encode())
        else
          editor.remove(prefsKeyOriginalPathForPathReference)).apply()

        // From here on, closing the progress dialog deletes the temp copy and finishes.
        progressDialog?.setOnDismissListener {
          file.deleteSafely()
          finish()
        }

        // True only for content URIs served by this app's own provider, whose authority is the
        // package name plus ".fileprovider".
        val isFromThisApp = intent?.data?.authority == packageName + ".fileprovider"

        // This branch skips the project lookup. It opens the file only when `isEditorAvailable` is
        // true.
        if (isFromThisApp || !isPdfAllowed) {
          if (isEditorAvailable) {
            progressDialog?.setProgressMessage(resourceString(R.string.loading))
            file.openPdf(isFromThisApp, inaccessibleExternalPath)
          }
          return@launchSafely
        }

        val (project, isProjectCreated) = getProjectForFile(file.name)

        if (isProjectCreated && isPdfOptionsEnabled && project != null) {
          // Let the user choose between editing and viewing the file
          var deletionHandledInDismissListener = true
          var cancellationHandledInDismissListener = false

          val editOption = resourceString(R.string.edit)
          checkPdfViewer()
          val options = listOf(editOption, resourceString(R.string.view))

          val alertDialog = createListAlert(resourceString(R.string.select_an_option), options) {
            cancellationHandledInDismissListener = true

            // Index 0 is edit and index 1 is view, matching the order of `options`.
            if (it == 0) {
              showMessage(formattedString(R.string.opening_pdf_project_named_s, project.title))

              // Replaces the file-deleting listener, so the imported project's file survives while
              // the editor opens.
              progressDialog?.setOnDismissListener {
                finish()
              }

              project.editImportedPdf(referrer)
            } else if (it == 1) {
              deletionHandledInDismissListener = false
              file.openPdf(false, inaccessibleExternalPath, showEditingOptions = false)
            }
          }.showSafely()

          // When the dialog could not be shown, dismissing the progress dialog triggers the
          // listener set earlier, which deletes the file and finishes.
          if (alertDialog == null) {
            ensureValidState()
          } else {
            pdfActions.actionList.set(alertDialog.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))
            // The listener is cleared first, so hiding the progress dialog neither deletes the
            // file nor finishes while the choice dialog is open.
            progressDialog?.setOnDismissListener(null)
            ensureValidState()

            alertDialog.setOnDismissListener {
              if (deletionHandledInDismissListener)
                file.deleteSafely()

              if (!cancellationHandledInDismissListener)
                finish()
            }
          }
        } else if (isProjectCreated) {
          // Without a project, the file either goes to `openPdf` or becomes a new project built
          // from its path.
          if (project != null) {
            project.editImportedPdf(referrer)
          } else if (isEditorAvailable) {
            file.openPdf(false, inaccessibleExternalPath)
          } else {
            openProject(
              Project.createProjectFromUrl(file.path, userPrefs, file.name, file.path, inaccessibleExternalPath),
              "action_view"
            )
          }
        }
      }
    }
  }

  /**
   * Logs the shortcut and reloads the project by `serverId`. On success it redirects to the editor
   * and dismisses the progress dialog afterwards. If loading fails or the activity is gone, the
   * error is shown only when the progress dialog was still up.
   */
  private fun Project.editImportedPdf(referrer: String) {
    Analytics.logEvent("PDF editor shortcut", mapOf("referrer" to referrer))

    runWithProject(serverId) { updatedProject ->
      if (updatedProject == null || !isAttached) {
        if (ensureValidState())
          showError()
      } else {
        RedirectTarget.OPEN_EDITOR.redirect(this@PdfRedirectActivity, serverId, project = updatedProject) {
          ensureValidState()
        }
      }
    }
  }

  /**
   * Passes "action_view" as the source and finishes the activity when `openPdfWithOptions` calls
   * back.
   */
  fun File.openPdf(isFromThisApp: Boolean, originalPath: String? = null, showEditingOptions: Boolean = true) {
    openPdfWithOptions(this, "action_view", isFromThisApp, originalPath, showEditingOptions = showEditingOptions) {
      finish()
    }
  }
}
