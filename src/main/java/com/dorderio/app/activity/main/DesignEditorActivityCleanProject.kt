/*
 * Dispatches the editor's post-save actions once the project is confirmed saved, each branch
 * either opening another screen with the serialized project or changing editor state. Export-type
 * actions pass through a paid-licence check, and printing may first fetch the design's
 * printability from the server and then run the same action again. The order-print and page-order
 * helpers below run only from this dispatcher. Any failure other than coroutine cancellation is
 * logged and not rethrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity.ActionOnSave
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.Format
import com.dorderio.app.network.MethodType
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ensureProjectSaved
import com.dorderio.app.utilities.isInternalBuild
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.businesscards.R
import com.dorderio.core.base.runAfter
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.argumentBundle
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.logException
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOf
import com.dorderio.core.util.toJson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun DesignEditorActivity.doWithCleanProjectAction(action: ActionOnSave) {
  if (!ensureProjectSaved()) return

  val logLevel = 6
  val stackTrace = true

  try {
    when (action) {
      ActionOnSave.SHARE, ActionOnSave.DOWNLOAD, ActionOnSave.CONVERT, ActionOnSave.PRINT -> {
        // On the Wattpad flavor, a share whose format is not supported for this project's animated
        // or static state goes straight to the Wattpad app instead of the export flow.
        if (action == ActionOnSave.SHARE && isWattpadFlavor() && !Format.isSupported(project?.isAnimated() == true)) {
          shareToApp(App.WATTPAD)
          return
        }

        // The export flow is looked up by the action's constant name, so ExportFlow needs
        // constants with these four names; a missing name would throw, and the catch below would
        // log it.
        val flow = ExportFlow.valueOf(action.name)
        flow.markOrigin("editor")
        val project = this.project ?: return
        // Paid elements not licensed yet are bought first (the licence screen's Buy and download / share / print), unless its
        // Download watermarked draft was tapped
        if (!proceedUnlicensed.also { proceedUnlicensed = false } && openMediaLicensePayment(flow)) return

        // printable is a nullable Boolean: true opens the print order at once, null fetches it
        // first, and false goes to the regular export screen like the other actions.
        if (flow == ExportFlow.PRINT && project.printable != false) {
          if (project.printable == true) {
            // All pages are ordered; a three-page project sends [0, 1, 2].
            startActivityForResult(createIntent(this, OrderPrintActivity::class.java, "argProject" to project.serialize(), "argPrintPages" to project.pages.indices.toList().toIntArray()), 9002)
            return
          }

          // Printability is not known yet, so fetch it and run the action again afterwards
          showProgress(R.string.loading)
          val repository = this.repository
          val path = String.format("brand/designs/%s", project.designId)
          val response = repository.request<JSONObject>(path)

          // The response is used only when hideProgress() returns true, and is dropped otherwise.
          if (hideProgress()) {
            val result = response.result
            if (result != null) {
              project.markPrintable(result.getBoolean("is_printable"))
              cacheProject(this, project, projectCacheKey, true, false)
              // The project is cached with its printability marked, then the same action runs
              // again through this dispatcher.
              performActionOnSave(action, true)
            } else showError()
          }
        } else {
          startActivityForResult(createIntent(this, ExportActivity::class.java, "argExportFlow" to flow.ordinal, "argProject" to project.serialize(), "argEditorCurrentPage" to currentPage, "argPreviewUrl" to previewUrl(), "argRestrictions" to restrictions.toString(), "text" to "editor"), 9001)
        }
      }

      // Waits 2000 ms before the order-print screen is opened.
      ActionOnSave.ORDER_PRINT -> if (printOrderProject != null) runAfter(2000L) { showPrintOrderIfReady() }

      ActionOnSave.CHECK_PROOF -> if (project != null && proof != null) checkProof(false)

      ActionOnSave.CHECK_PROOF_FINAL -> if (finalProofPending && project != null && proof != null) checkProof(true)

      ActionOnSave.SCHEDULE -> if (project != null) {
        // A single-page project is scheduled directly at index 0; projects with more pages first
        // open a page picker.
        if (project!!.pages.size == 1) {
          startActivity(createIntent(this, SchedulePostActivity::class.java, "argProject" to project!!.serialize(), "index" to 0))
        } else {
          val fragment = DialogScreen.PROJECT_PAGES_PICKER.create()
          fragment.addArguments("argProject" to project!!.serialize(), "item" to itemKeyPrefix + hashCode(), "argScheduleFlow" to true)
          openDialog(fragment)
        }
      }

      ActionOnSave.PAGES -> if (project != null) showPageOrderIfReady()

      ActionOnSave.RESIZE -> if (project != null) {
        startActivity(createIntent(this, ResizeActivity::class.java, "argProject" to project!!.serialize(), "argEditorCurrentPage" to currentPage))
      }

      ActionOnSave.VIEW -> if (project != null) {
        startActivity(createIntent(this, ViewerActivity::class.java, "argProject" to project!!.serialize(), "argRestrictions" to restrictions.toString(), "argEditing" to true))
      }

      ActionOnSave.REOPEN -> recreate()

      ActionOnSave.DEFER_EVENT -> {
        val event = deferredEvent
        if (event != null) {
          // Restore the pending editor state before handling the deferred event
          if (currentElements.isEmpty()) {
            applyElements(pendingElements)
            applySelection(pendingSelection)
            restoringState = true
            onElementsRestored(currentElements.toSet())
          }
          handleEvent(event)
          // Cleared after handling so the deferred event runs only once.
          deferredEvent = null
          pendingElements = emptyList()
          applySelection(pendingElements)
        }
      }
    }
  } catch (t: Throwable) {
    // Cancellation is rethrown so the coroutine can still be cancelled; every other error is only
    // logged.
    if (t is CancellationException) throw t
    if (stackTrace) logException(logLevel, t) else logLevel.logMessage(messageOf(t))
  }
}

/**
 * Opens the print order only when both the project and the chosen pages are set, then clears the
 * pages so a later call does not open it again; progress is hidden either way.
 */
private fun DesignEditorActivity.showPrintOrderIfReady() {
  if (project != null && printPages != null) {
    startActivityForResult(createIntent(this, OrderPrintActivity::class.java, "argProject" to project!!.serialize(), "argPrintPages" to printPages!!, "argPrintRepairProject" to intent.getBooleanExtra("argPrintRepairProject", false)), 9002)
    printPages = null
  }

  hideProgress()
}

/**
 * Builds the page-order pull-out, adding the restricted template as JSON when there is one, and
 * switches the bottom bar to PAGES; with no project nothing is opened and the bottom bar keeps its
 * state.
 */
private fun DesignEditorActivity.showPageOrderIfReady() {
  val f = Screen.PULL_OUT_PAGE_ORDER.create()

  project?.let { p ->
    f.addArguments("argProject" to p.serialize(), "argEditorCurrentPage" to currentPage, "argPreviewUrl" to previewUrl(), "argRestrictions" to restrictions.toString())

    if (restrictedTemplate != null) {
      f.argumentBundle().putString("argRestrictedTemplate", restrictedTemplate!!.toJson())
    }

    openPullOut(f, true)
    bottomBarAction.update { EditorBottomBarAction.PAGES }
    // Posts the nested-scroll lock 200 ms after the pull-out opens.
    BusEvent("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)
  }
}
