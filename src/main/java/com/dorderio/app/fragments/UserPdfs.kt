/*
 * Shows the user's PDF projects as a picker for one PDF action at a time: converting, merging, a
 * security action, or choosing a file in the create flow. onCreate reads the action from the
 * arguments, or from saved state, and stores it in pdfAction. pdfAction then decides the selection
 * mode, whether items load, and how cellPress handles a tap. Taps and bus events run inside an
 * action mode, which the fragment starts with itself as the callback. selectedPositions holds
 * adapter indexes in the order they were picked; add and remove shift them, and
 * onSaveInstanceState keeps them across recreation.
 */
package com.dorderio.app.fragments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.model.ActionBarHost
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.Format
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfConvertService.Action
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.checkConnection
import com.dorderio.app.utilities.exportProject
import com.dorderio.app.utilities.hasFreeUnlocks
import com.dorderio.app.utilities.importFile
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.isUnlockFlowEnabled
import com.dorderio.app.utilities.mergeFiles
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.usesCredits
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.NamedItem
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.iconColorInactive
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.rootView
import com.dorderio.core.util.tint
import com.dorderio.core.util.toast
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withId
import com.dorderio.core.util.withText
import org.json.JSONException
import java.io.File

/**
 * Open subclass of UserProjects whose overrides narrow the list to PDFs and add the action-mode
 * picker behaviour.
 */
open class UserPdfs : UserProjects() {
    /**
     * Read from the "argEditing" argument; in the create flow it decides whether a tap returns the
     * file or starts a merge.
     */
    private var isEditing = false
    /**
     * Read from the "argCreateFlow" argument; when true, the list is empty, pagination and isPro
     * are off, and taps pick files.
     */
    private var isCreateFlow = false

    /**
     * True when the arguments carried an action. Closing the action mode then leaves the screen,
     * and banners stay hidden.
     */
    private var launchedWithAction: Boolean = false
    /**
     * The current action; null means a plain listing with selection mode NONE.
     */
    var pdfAction: ActionBarHost? = null

    override val screen = Screen.USER_PDFS

    /**
     * Selected cells take the full row width.
     */
    override fun isFullSpan(position: Int) = position in selectedPositions

    override fun showsPdfsOnly() = true

    override fun showsPdfs() = !scheduleFlow

    override fun showsVideos() = false

    /**
     * Banners show only when no action came with the arguments and OurAdList allows them.
     */
    override fun showsBanners() = !launchedWithAction && OurAdList.shouldShow(this)

    override fun getLayoutId() = R.layout.fragment_user_pdfs

    /** Reads whichever of the convert, PDF convert or security action indexes is stored in this bundle. */
    val Bundle.convertAction: ActionBarHost?
        get() = getInt("argConvertToPdfAction", -1).takeIf { it >= 0 }?.let { ConvertToPdfService.Format.values()[it] }
            ?: getInt("argPdfConvertAction", -1).takeIf { it >= 0 }?.let { PdfConvertService.Action.values()[it] }
            ?: getInt("argPdfSecurityAction", -1).takeIf { it >= 0 }?.let { SecurityAction.values()[it] }

    /**
     * The list is empty in the create flow, and for a security action whose showsAllFiles is
     * false; otherwise the parent supplies the items.
     */
    override fun getItemsOrNull(): List<MediaItem>? {
        return if (!isCreateFlow && (pdfAction !is SecurityAction || (pdfAction as SecurityAction).showsAllFiles))
            super.getItemsOrNull() else emptyList()
    }

    /**
     * After a non-empty list arrives, this retries a merge that onResume left pending through
     * openAfterExport.
     */
    override fun setItems(items: Collection<MediaItem>?) {
        if (items == null)
            super.setItems(null)
        else {
            super.setItems(items)

            if (items.isNotEmpty() && openAfterExport && pdfAction == Action.MERGE_PDF) {
                // Nothing happens unless selectedItem is a Project that can still be found by url
                // and isLocal.
                val p = selectedItem as? Project ?: return
                val project = findProjectByUrl(p.url, p.isLocal) ?: return

                // Request code 9001 links this check to onRequestPermissionsResult.
                if (checkOrRequestPermissions(
                        9001,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // Cleared before merging so that a later setItems does not start the merge
                    // again.
                    openAfterExport = false
                    mergePdfs(project)
                }
            }
        }
    }

    /**
     * Closes, then hands the picked PDF to the screen that opened this picker (its hash is the
     * "index" argument). A 100 ms delay gives that screen time to return and receive it.
     */
    private fun addPickedFile(project: MediaItem) {
        // Returns without effect unless the item is a Project with a non-empty file path and the
        // "index" argument is present.
        val path = (project as? Project)?.filePath?.takeIf { it.isNotEmpty() } ?: return
        val requester = arguments?.getInt("index") ?: return
        goBack()
        BusEvent("cmdFileSelected", count = requester, id = requester, data = Uri.fromFile(File(path))).postDelayed(100L)
    }

    /** Starts merge mode with the picked PDF selected. */
    private fun addPickedFileToMerge(project: MediaItem) {
        (project as? Project)?.let(::mergePdfs)
    }

    /**
     * Any active action reports "convert" as the source suffix; otherwise the parent's via value
     * is used.
     */
    override val viaSuffix get() = if (pdfAction != null) "convert" else via
    override val pagingState: ScreenDescriptor get() = screen

    /**
     * A new project goes through cellPress first, so a picker mode picks or selects it at once;
     * the parent handles it only when cellPress returns false.
     */
    override fun onProjectAdded(project: MediaItem) {
        if (!cellPress(items.indexOf(project), project))
            super.onProjectAdded(project)
    }

    /**
     * Returns true when the tap was handled here. There are three paths: the create flow, a
     * convert or security action on a Project, and toggling for merge.
     */
    override fun cellPress(position: Int, project: MediaItem): Boolean {
        if (isCreateFlow) {
            if (isEditing)
                addPickedFile(project)
            else
                addPickedFileToMerge(project)

            return true
        } else if (actionMode != null && project is Project) {
            // At most one of these casts succeeds; format is non-null only for a convert action
            // that has an exportFormat.
            val securityAction = pdfAction as? SecurityAction
            val convertAction = pdfAction as? Action
            val format = convertAction?.exportFormat

            // SMALL_PDF is downloaded as a plain PDF file.
            val downloadFormat = if (format != null)
                // substringAfter returns the whole name when it has no underscore, so such a
                // format maps to the Format of the same name.
                Format.valueOf(format.name.substringAfter('_'))
            else
                Format.PDF

            if (format != null || securityAction != null) {
                // For a remote project whose format needs unlocking, the connection is checked
                // first and the tap is handled inside the callback; true is returned at once.
                if (!project.isLocal && downloadFormat.requiresUnlock(project.isImported)) {
                    setProgressVisibility(View.VISIBLE)
                    activity.checkConnection { success ->
                        setProgressVisibility(View.GONE)
                        val imported = if (project.isImported) " imported" else ""
                        val operation = "Download$imported $downloadFormat"

                        if (!success) {
                            showError()
                        } else if (!downloadFormat.requiresUnlock(project.isImported)) {
                            // Once unlocking is no longer needed, the tap is handled again and
                            // reaches runOnProject.
                            cellPress(position, project)
                        } else if (!isSubscribed() && (!usesCredits || !hasFreeUnlocks())) {
                            // Without a subscription, a user who does not use credits but has free
                            // unlocks gets the referral dialog; everyone else gets the upgrade
                            // screen.
                            if (!usesCredits && hasFreeUnlocks()) {
                                toolbarActivity?.let { host ->
                                    val dialog = DialogScreen.REFERRAL.create()
                                    dialog.withArgs("argReason" to operation)
                                    // The project's hashCode becomes the dialog id, which the
                                    // SINGLE-mode "cmdNotifySharedLove" handler matches to tap the
                                    // same item again.
                                    dialog.withId(project.hashCode().toLong())
                                    dialog.withText(convertAction?.title ?: securityAction?.title)
                                    host.showDialogScreen(dialog)
                                }
                            } else {
                                activity.openUpgradeScreen(operation)
                            }
                        } else {
                            // Reached when subscribed, or when credits are used and free unlocks
                            // remain.
                            activity.showUpgrade(
                                operation,
                                unlockId = project.hashCode().toString(),
                                featureTitle = convertAction?.title ?: securityAction?.title,
                                fragment = this
                            )
                        }
                    }

                    return true
                }

                runOnProject(project) {
                    if (format != null) {
                        // Formats that can't take several pages at once first need a page selection
                        val exportNow = format.isMultiPage || project.pages.size == 1

                        if (!exportNow) {
                            selectedItem = it
                            exportFormat = format
                            openAfterExport = false
                        }

                        exportProject(it as Project, format, viaSuffix)

                        // Page-selection exports leave the action mode open until the
                        // "cmdPagesSelected" event arrives.
                        if (exportNow)
                            actionMode?.finish()
                    } else if (securityAction != null)
                        executeSecurityAction(securityAction, it as Project) { actionMode?.finish() }
                }

                return true
            } else {
                if (convertAction == Action.MERGE_PDF) {
                    // Deselecting renumbers the later picks. For example, with [4, 7, 2] removing
                    // 4 makes 7 number 1 and 2 number 2, so every remaining cell is redrawn.
                    if (selectedPositions.remove(position)) {
                        selectedPositions.forEach {
                            notifyItemChanged(it)
                        }
                    } else {
                        selectedPositions.add(position)
                    }

                    notifyItemChanged(position)
                    // This makes onPrepareActionMode refresh the count in the title and the menu
                    // tint.
                    actionMode?.invalidate()
                    return true
                }
            }
        }

        return false
    }

    /**
     * Uses the same condition as getItemsOrNull, apart from the create flow.
     */
    override fun isPaginationEnabled() = if (isCreateFlow || (pdfAction is SecurityAction && !(pdfAction as SecurityAction).showsAllFiles)) false else super.isPaginationEnabled()

    /**
     * Keeps the stored indexes pointing at the same items. For example, with selected [2, 5],
     * removing 2 drops it and 5 becomes 4.
     */
    override fun remove(position: Int): MediaItem? {
        selectedPositions.remove(position)
        val iterator = selectedPositions.listIterator()

        while (iterator.hasNext()) {
            val pos = iterator.next()

            if (pos >= position)
                iterator.set(pos - 1)
        }

        pdfProjects.clear()

        return super.remove(position)
    }

    /**
     * For example, with selected [3], inserting at 1 gives [4], while inserting at 4 leaves 3
     * unchanged.
     */
    override fun add(position: Int, item: MediaItem) {
        val iterator = selectedPositions.listIterator()

        while (iterator.hasNext()) {
            val pos = iterator.next()

            if (pos >= position)
                iterator.set(pos + 1)
        }

        pdfProjects.clear()

        super.add(position, item)
    }

    /**
     * Merge allows several picks, any other action allows one, and no action allows none.
     */
    override val selectionMode: ProjectViewHolder.SelectionMode get() =
        when (pdfAction) {
            null -> ProjectViewHolder.SelectionMode.NONE
            Action.MERGE_PDF -> ProjectViewHolder.SelectionMode.MULTI
            else -> ProjectViewHolder.SelectionMode.SINGLE
        }

    override val isPro: Boolean get() = if (isCreateFlow || (pdfAction is SecurityAction && !(pdfAction as SecurityAction).showsAllFiles)) false else super.isPro

    /**
     * In the create flow, or when a security action hides other files, loading is finished here
     * directly instead of through the parent.
     */
    override fun notifyLayoutDone() {
        if (!isCreateFlow && (pdfAction as? SecurityAction)?.showsAllFiles != false)
            super.notifyLayoutDone()
        else
            finishLoading()
    }

    /**
     * Does nothing without an action. The given project's index is added to the selection before
     * the mode starts, and this fragment receives the callbacks.
     */
    fun startActionMode(selection: Project?) {
        if (pdfAction == null)
            return

        if (selection != null) {
            items.indexOf(selection).let {
                selectedPositions.add(it)
                notifyItemChanged(it)
            }
        }

        rootView?.startActionMode(this)
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        val p = when (item?.itemId) {
            R.id.merge -> {
                // A merge needs at least two picks; the files are passed in the order they were
                // picked, and the mode closes only if mergeFiles returns true.
                if (selectedPositions.size > 1) {
                    val files = selectedPositions.mapNotNull { items.getOrNull(it) as? Project }

                    if (mergeFiles(files, viaSuffix) && mode != null)
                        mode.finish()
                } else {
                    toast(R.string.tap_projects_to_select_them, color = resolveColor(R.color.error))
                }

                true
            }
            else -> false
        }

        return p
    }

    /**
     * Switches to merge, clears any search, then starts the action mode with this project
     * preselected.
     */
    override fun mergePdfs(project: Project) {
        selectedItem = null
        pdfAction = Action.MERGE_PDF

        if (query.isNotEmpty())
            clearSearch()

        startActionMode(project)
    }

    @Suppress("DEPRECATION")
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (pdfAction == Action.MERGE_PDF) {
            activity?.menuInflater?.inflate(R.menu.merge, menu)
            projects.button.mergeSelectedPdfs.set(menu?.findItem(R.id.merge))
        }

        mode?.subtitle =
            if (selectionMode == ProjectViewHolder.SelectionMode.MULTI)
                getStringRes(R.string.tap_projects_to_select_them)
            else
                null

        actionMode = mode

        toolbarActivity?.onActionModeChanged(true)

        if (selectionMode == ProjectViewHolder.SelectionMode.MULTI) {
            val first = selectedPositions.firstOrNull()?.let { items.getOrNull(it) as? Project }

            // When the first pick is a remote project, only the refresh state is updated.
            if (first != null && !first.isLocal) {
                updateRefreshState()
                return true
            }

            // The cache key joins the folders screen key, an underscore and the user id; a
            // non-empty entry triggers a refresh.
            if (!Cache.folderItems[Screen.PROJECT_FOLDERS.key + "_" + userId()].isNullOrEmpty()) {
                updateRefreshState(inProgress = true)

                onRefresh()
                return true
            }
        }

        updateRefreshState()

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        super.onDestroyActionMode(mode)

        // Captured before pdfAction is cleared, because selectionMode is derived from it and would
        // read NONE afterwards.
        val m = selectionMode
        pdfAction = null
        selectedPositions.clear()

        if (launchedWithAction) {
            launchedWithAction = false
            pdfAction = null
            setQuery("")

            // Inside a folder, a single-pick launch posts "cmdOpenFolder" with id 0 before
            // leaving.
            if (m == ProjectViewHolder.SelectionMode.SINGLE && folderId != 0L)
                BusEvent("cmdOpenFolder", id = 0L).post()

            goBack()
        } else {
            updateRefreshState(inProgress = true)
        }
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.title = when {
            selectionMode == ProjectViewHolder.SelectionMode.MULTI -> {
                // The accent tint shows when two or more are picked, which is the minimum for
                // merge; otherwise the inactive icon colour is used.
                menu?.tint = if (selectedPositions.size > 1) accentColor else activity.iconColorInactive
                getStringWithArgs(R.string.d_selected, selectedPositions.size)
            }
            else -> (pdfAction as? Action)?.pickerTitle ?: getStringRes(R.string.select_a_file)
        }

        // A launch that carried an "argProject" argument but has nothing selected finishes the
        // mode after a delay.
        if (launchedWithAction && selectedPositions.isEmpty() && arguments?.getString("argProject") != null) {
            runDelayed {
                mode?.finish()
            }
        }

        return true
    }

    @Throws(JSONException::class)
    override fun onEventMainThread(event: BusEvent) {
        // While an action mode is open, events are routed by selection mode; without one, the
        // parent handles them all.
        if (actionMode != null) {
            when (selectionMode) {
                ProjectViewHolder.SelectionMode.NONE -> {
                    super.onEventMainThread(event)
                }
                ProjectViewHolder.SelectionMode.SINGLE -> {
                    when (event.command) {
                        "cmdNotifySharedLove" -> {
                            // Matches the id that the referral dialog was given from the project's
                            // hashCode.
                            val index = items.indexOfFirst { it.hashCode() == event.id }

                            if (index < 0)
                                return

                            items.getOrNull(index)?.let { cellPress(index, it) }
                        }
                        "cmdFileSelected" -> {
                            // Only files requested by this fragment, identified by its hashCode,
                            // are imported into the current folder.
                            if (event.id == hashCode()) {
                                (toolbarActivity ?: return).importFile(event.data as Uri, viaSuffix, "Add file", folderId) {
                                    findProjectByUrl(it.url, it.isLocal)
                                }
                            }
                        }
                        "cmdPagesSelectionCancelled",
                        "cmdPagesSelected" -> {
                            // Applies only to the project waiting for page selection. The mode
                            // finishes when at least one page was chosen; a cancel or an empty
                            // choice keeps the picker open.
                            if (event.text == (selectedItem as? Project)?.url) {
                                selectedItem = null
                                exportFormat = null

                                if (
                                    event.command == "cmdPagesSelected" &&
                                    (event.data as IntArray).isNotEmpty()
                                )
                                    actionMode?.finish()
                            }

                            super.onEventMainThread(event)
                        }
                        else -> super.onEventMainThread(event)
                    }
                }
                ProjectViewHolder.SelectionMode.MULTI -> {
                    when (event.command) {
                        "cmdFabPressed" -> {
                            // The expected id is 0 inside a DrawerActivity, and the activity's
                            // hashCode elsewhere.
                            if (event.id == (if (activity is DrawerActivity) 0 else activity?.hashCode()))
                                requestPdf()
                        }
                        "cmdMergingPdf" -> actionMode?.finish()
                        "cmdFileSelected" -> {
                            if (event.id == hashCode()) {
                                (toolbarActivity ?: return).importFile(event.data as Uri, viaSuffix, "Add merge", folderId) {
                                    findProjectByUrl(it.url, it.isLocal)?.let { project ->
                                        cellPress(items.indexOf(project), project)
                                    }
                                }
                            }
                        }
                        else -> super.onEventMainThread(event)
                    }
                }
            }
        } else {
            super.onEventMainThread(event)
        }
    }

    companion object {
        /**
         * Bundle key for selectedPositions in the saved instance state.
         */
        const val SELECTION_KEY = "SELECTION"
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On a result with request code 1122 while the unlock flow is on, the project whose
        // projectId matches the returned id is tapped again.
        if (requestCode == 1122 && isUnlockFlowEnabled() && data != null) {
            val unlockedId = data.getStringExtra("UNLOCK_ID_VIA_FLUER") ?: return
            val index = items.indexOfFirst { (it as? Project)?.projectId == unlockedId }

            if (index > -1)
                cellPress(index, items[index])
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // When all permissions are granted for 9001 during a security action, it runs on
        // selectedItem. The pending export state is then cleared whether or not selectedItem was a
        // Project.
        if (requestCode == 9001 && pdfAction is SecurityAction && !grantResults.anyDenied()) {
            (selectedItem as? Project)?.let {
                executeSecurityAction(pdfAction as SecurityAction, it) { actionMode?.finish() }
            }

            selectedItem = null
            exportFormat = null
            openAfterExport = false
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // A pending merge resumes when its project is found and the permissions pass.
        val pdfMerge = pdfAction == Action.MERGE_PDF
        val p = if (pdfMerge)
            (selectedItem as? Project)?.let { findProjectByUrl(it.url, it.isLocal) }
        else
            null

        if (p != null && checkOrRequestPermissions(
                9001,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            mergePdfs(p)
        } else if (p != null || selectedItem != null && pdfMerge) {
            openAfterExport = true
        } else if (pdfAction != null && actionMode == null) {
            startActionMode(null)
        } else if (isCreateFlow) {
            activity?.setTitle(R.string.select_a_file)
        }
    }

    /**
     * Gives the 1-based pick order. For example, with selected [6, 2], position 6 gives 1,
     * position 2 gives 2, and other positions give null.
     */
    override fun getSelectionNumber(position: Int): Int? {
        return selectedPositions.indexOf(position).takeIf { it >= 0 }?.inc()
    }

    override fun isMultiSelecting() = if (actionMode != null) selectionMode == ProjectViewHolder.SelectionMode.MULTI else super.isMultiSelecting()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The selection is cleared, then refilled from saved state, so an instance being reused
        // does not keep old picks.
        selectedPositions.clear()
        savedInstanceState?.getIntegerArrayList(SELECTION_KEY)?.let(selectedPositions::addAll)

        isEditing = arguments?.getBoolean("argEditing") == true
        isCreateFlow = arguments?.getBoolean("argCreateFlow") == true
        pdfAction = arguments?.convertAction

        launchedWithAction = pdfAction != null

        // An action from the arguments wins and its project becomes selectedItem; the saved action
        // is used only when the arguments had none.
        if (launchedWithAction)
            selectedItem = arguments?.toProject()
        else
            pdfAction = savedInstanceState?.convertAction
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val action = pdfAction
        // The ordinal goes under the key that convertAction reads for that type. A null action
        // writes -1 under the convert key, which reads back as no action.
        outState.putInt(
            when (action) {
                is Action -> "argPdfConvertAction"
                is SecurityAction -> "argPdfSecurityAction"
                else -> "argConvertToPdfAction"
            },
            action?.ordinal ?: -1
        )
        outState.putIntegerArrayList(SELECTION_KEY, ArrayList(selectedPositions))
    }
}
