/*
 * Extension functions on Projects that turn a chosen menu action, delivered as a bus event, into a
 * picker screen, an export flow, a viewer or editor launch, or a server call. onEventMainThread
 * switches on event.data: media-type values open a picker or create a blank video, and all other
 * values act on selectedItem, split by whether it is a Project or a VideoProject. Most Project
 * actions go through runOnProject and then into the small helpers here, which either call
 * startExport with an ExportFlow or start an activity with the project as JSON. When storage
 * permission is not yet granted, or splitPdf returns false, the project and export choice are
 * stored in selectedItem, exportFormat and openAfterExport instead of acting right away.
 */
package com.dorderio.app.activity.main

import android.Manifest
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.createDeleteDialog
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.openFile
import com.dorderio.app.utilities.openUrl
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.ensurePdfToolsLoaded
import com.dorderio.app.utilities.parseProject
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.startActivity
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.launch
import org.json.JSONObject

object ProjectsOnEventMainThread6 {
    fun Projects.convertProject(project: Project) {
        startExport(project, ExportFlow.CONVERT)
    }

    fun Projects.printProject(project: Project) {
        startExport(project, ExportFlow.PRINT)
    }

    fun Projects.exportProject(project: Project) {
        startExport(project, ExportFlow.SHARE)
    }

    fun Projects.shareProject(project: Project) {
        startExport(project, ExportFlow.SHARE)
    }

    fun Projects.openViewer(project: Project) {
        // launch does not suspend the caller, so the viewer is started below without waiting for
        // this preload to finish.
        lifecycleScope.launch(backgroundDispatcher()) {
            preloadForViewer(project)
        }

        startActivity<ViewerActivity>("argProject" to project.toJson(), "argSkipEditingOptions" to true)
    }

    fun Projects.orderPrint(project: Project) {
        // Every page index is passed, so a three-page project sends [0, 1, 2] as argPrintPages.
        startActivity<DesignEditorActivity>("argProject" to project.toJson(), "argPrintPages" to project.pages.indices.toList().toIntArray())
    }

    fun Projects.handleStoragePermission(project: Project) {
        // 9001 is the request code for the permission prompt; when both permissions are already
        // held the merge runs now.
        if (checkOrRequestPermissions(9001, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            mergePdfs(project)
        else {
            // Without permission nothing is merged here; the project is kept with no export format
            // and openAfterExport set to true.
            selectedItem = project
            exportFormat = null
            openAfterExport = true
        }
    }

    fun Projects.downloadProject(project: Project) {
        startExport(project, ExportFlow.DOWNLOAD)
    }

    /** Opens the PDF tools in split mode, starting from [project]; false when this screen has no activity to open them in. */
    fun Projects.splitPdf(project: Project, format: ExportFormat, via: String): Boolean =
        openPdfTools(PdfConvertService.Action.SPLIT_PDF, project)

    /** Copies [project] on the server (based on it, in its folder) and lists the copy at the top. */
    fun Projects.duplicateProjectWithDefaults(project: Project) {
        // The server copy is based on the project's encoded id rather than its local data.
        val joParams = JSONObject().put("based_on", project.encodedId)
        // A folderId of 0 is treated as no folder, so the key is omitted and the copy is created
        // without one.
        if (project.folderId != 0L)
            joParams.put("folder", project.folderId)
        // 0 and 8 match Android's View.VISIBLE and View.GONE, showing the progress indicator until
        // the response arrives.
        setMainProgressVisibility(0)
        FirestarterK<JSONObject>(
            lifecycleScope,
            endpoint = "brand/companies/${currentCompanyId()}/designs",
            params = joParams.toJsonRequestBody(),
            env = AppConfig.businessApiUrl,
            method = MethodType.POST
        ) { resp ->
            setMainProgressVisibility(8)
            val copy = resp.result?.parseProject(flags = 7)
            // A missing or unparsable result shows an error carrying the id and response status; a
            // good copy is moved into the list with true.
            if (copy != null) moveProjectInList(copy, true) else errorAlert(Exception("Duplicating ${project.encodedId} failed: ${resp.status}"))
        }
    }

    fun Projects.exportPdf(project: Project) {
        // Only when the PDF tools cannot be opened is the project stored with PDF format and
        // openAfterExport false.
        if (!splitPdf(project, ExportFormat.PDF, via)) {
            selectedItem = project
            exportFormat = ExportFormat.PDF
            openAfterExport = false
        }
    }

    suspend fun Projects.onEventMainThread(event: BusEvent) {
        when (event.data) {
            // These first three branches compare event.data with VideoPart.Type values and do not
            // look at selectedItem.
            VideoPart.Type.IMAGE -> startActivity<PhotoPickerActivity>(
                "argMediaPickingFlow" to "IMAGE_FOR_VIDEO",
                "argOfferSeparateGifOption" to true
            )
            VideoPart.Type.VIDEO -> startActivity<VideoPickerActivity>(
                "argMediaPickingFlow" to "VIDEO",
                "argDisableOnlineOptions" to true,
                "argOfferSeparateGifOption" to true
            )
            VideoPart.Type.BLANK ->
                VideoProject.createBlank(activity ?: return).let {
                    moveProjectInList(it, true)
                    openProjectWithDefaults(it)
                }
            else -> if (selectedItem != null) {
                // selectedItem is read once into a local so the is-checks below can smart-cast it;
                // the property itself could change between reads.
                val item = selectedItem ?: return
                if (item is Project) {
                    // This when is a statement, so Action values with no branch here are ignored.
                    when (event.data) {
                        Action.IMPORT, Action.EDIT -> editProject(item)
                        Action.VIEW -> viewProject(item)
                        Action.VIEW_ANNOTATE_SIGN -> runOnProject(item) { p -> openViewer(p) }
                        Action.DUPLICATE -> duplicateProjectWithDefaults(item)
                        Action.MERGE -> runOnProject(item) { p -> handleStoragePermission(p) }
                        Action.SPLIT -> runOnProject(item) { p -> exportPdf(p) }
                        Action.ORDER_PRINT -> runOnProject(item) { p -> orderPrint(p) }
                        Action.RESIZE -> {
                            // The resize screen finds the design's own format among the loaded formats, which the
                            // editor's pages fetch before their Resize (PageOrder.refreshFromNetwork); here none may be.
                            if (Dorderio.formatsRepository.getFormats().isEmpty())
                                Dorderio.formatsRepository.fetchFormats()
                            // The resize screen always starts with argEditorCurrentPage set to 1.
                            runOnProject(item) { p -> startActivity<ResizeActivity>("argProject" to p.serialize(), "argEditorCurrentPage" to 1) }
                        }
                        Action.PRINT -> runOnProject(item) { p -> printProject(p) }
                        Action.DOWNLOAD -> runOnProject(item) { p -> downloadProject(p) }
                        Action.SHARE -> runOnProject(item) { p -> shareProject(p) }
                        Action.EXPORT -> {
                            // PDF tools are loaded only for PDF projects, and only when an
                            // activity is attached.
                            if (item.isPdf())
                                activity?.ensurePdfToolsLoaded()
                            runOnProject(item) { p -> exportProject(p) }
                        }
                        Action.CONVERT -> runOnProject(item) { p -> convertProject(p) }
                        Action.TEAM_UP -> teamUp(item)
                        // toolbarActivity() is force-unwrapped here, so this branch throws if it
                        // returns null, unlike the video DELETE branch, which returns.
                        Action.DELETE, Action.ARCHIVE -> item.createDeleteDialog(toolbarActivity()!!)
                        Action.SETTINGS -> startActivity<ProjectSettingsActivity>("argProject" to item.toJson())
                    }
                } else if (item is VideoProject) {
                    when (event.data) {
                        VideoAction.UPLOAD_TO_WORKSPACE_ASSETS -> saveProjectWithDefaults(item, addToAssets = true, brandKitContext = BrandKitContext.COMPANY_ASSETS)
                        VideoAction.UPLOAD_TO_MY_ASSETS -> saveProjectWithDefaults(item, addToAssets = true, brandKitContext = BrandKitContext.USER_ASSETS)
                        VideoAction.UPLOAD_TO_YOUTUBE -> {
                            // When YouTube is not installed the user is sent to its store page and
                            // the project is not saved.
                            if (!App.YOUTUBE.isInstalled(this))
                                activity?.openUrl(App.YOUTUBE.storeUrl())
                            else
                                saveProjectWithDefaults(item, addToAssets = true, uploadToYoutube = true)
                        }
                        VideoAction.EDIT -> openProjectWithDefaults(item)
                        VideoAction.VIEW -> activity?.let { it.openFile(item.getAssembledVideoFile(it)) }
                        VideoAction.SHARE -> {
                            // Either missing activity exits the handler; an up-to-date assembled
                            // video is shared directly, otherwise the project is saved with
                            // addToAssets instead.
                            if (item.assembledVideoFileIsUpToDateWithChanges(activity ?: return))
                                item.shareAssembledVideo(activity ?: return)
                            else
                                saveProjectWithDefaults(item, addToAssets = true)
                        }
                        VideoAction.SAVE -> saveProjectWithDefaults(item)
                        VideoAction.DUPLICATE -> duplicateVideo(item)
                        // Unlike the Project branch, this passes the plain activity and returns
                        // when there is none.
                        VideoAction.DELETE -> item.createDeleteDialog(activity ?: return)
                        else -> {}
                    }
                }
            }
        }
    }
}
