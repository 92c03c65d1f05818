/*
 * Shows a sectioned grid of PDF tools (organize, convert to PDF, convert from PDF, security) under
 * a tab strip that follows the scroll position, and sends each pick through access checks, storage
 * permission and a file picker. The chosen item is kept in pending fields (format,
 * pendingConvertAction, pendingSecurityAction), which later file-selection events read to decide
 * which service to start. Each new request clears the other pending fields, so only one route is
 * live at a time. Files go by intent to ConvertToPdfService, PdfConvertService or PdfMergeService.
 * Their progress, failure and success events come back through onEventMainThread into setStatus,
 * which drives the progress strip and its single action button.
 */
package com.dorderio.app.fragments

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.ActionBarHost
import com.dorderio.app.model.Cache
import com.dorderio.app.model.pdfsToMerge
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.clearConversionState
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.hasPdfSecurityAccess
import com.dorderio.app.utilities.importFile
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isEmailVerified
import com.dorderio.app.utilities.isPremiumUser
import com.dorderio.app.utilities.onConvertToPdfStarted
import com.dorderio.app.utilities.onPdfToolStarted
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.promptAccountVerification
import com.dorderio.app.utilities.requestFileAccess
import com.dorderio.app.utilities.test.convert
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.applyWindowInsets
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxF
import com.dorderio.core.base.formattedStringRes
import com.dorderio.core.base.get
import com.dorderio.core.base.recycler.BoldSectionsDecoration
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.stringRes
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.SectionedRecyclerScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.argumentsBundle
import com.dorderio.core.util.ensurePermissions
import com.dorderio.core.util.humanize
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.itemArg
import com.dorderio.core.util.lowerCaseName
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.safeLaunch
import com.dorderio.core.util.setDialogTitle
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.setRequestId
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.setTooltipText
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastMessage
import com.dorderio.core.util.withDispatcher
import com.google.android.material.tabs.TabLayout
import com.onesignal.OneSignal

/**
 * Implements PdfEditingEntryPoint, so lifecycle, permission and event callbacks call both
 * supertypes by name. Calls this fragment does not handle itself are passed on to the entry point.
 */
class ConvertFiles : SectionedRecyclerScreenFragment<ActionBarHost>(), PdfEditingEntryPoint, TabLayout.OnTabSelectedListener {
    override val screen = Screen.CONVERT
    val screenTag = "convert"

    private val tabLayout: TabLayout? by FragmentLazyView(this, R.id.tl, true)
    private val progressBar: ProgressBar? by FragmentLazyView(this, R.id.progressBar, true)
    private val progressFrame: View? by FragmentLazyView(this, R.id.flProgress, true)
    val progressText: TextView? by FragmentLazyView(this, R.id.tvProgress, true)
    val convertLayout: View? by FragmentLazyView(this, R.id.llConvert, true)
    val actionButton: ImageView? by FragmentLazyView(this, R.id.bConvertAction, true)

    /**
     * The status shown in the progress strip. cmdFileDownloaded compares its uri with the event's
     * uri to decide whether to clear the strip.
     */
    private var currentStatus: FileTransferEvent? = null

    /**
     * Taken from the "argAction" argument in onCreate and used once in onResume: with pendingUrl
     * it loads that PDF, and without it opens the file picker. Both fields are reset to null
     * afterwards.
     */
    private var startAction: PdfConvertService.Action? = null
    /**
     * Position of a click that stopped at the storage permission prompt. onResume replays it only
     * when resumeClickPending is set, then clears it.
     */
    var pendingPosition: Int? = null
    /**
     * Shared by two permission paths: a PDF export waiting for request code 9001, and a security
     * action waiting for request code 5002. Both paths null it once handled.
     */
    private var pendingProject: Project? = null
    private var pendingExportFormat: ExportFormat? = null
    /**
     * The PDF action whose file request is open. File events with this fragment's request id are
     * turned into a PdfConvertService or PdfMergeService intent carrying this action's ordinal.
     */
    private var pendingConvertAction: PdfConvertService.Action? = null
    private var pendingUrl: String? = null
    var resumeClickPending: Boolean = false
    var allowTabSwitch: Boolean = false
    /**
     * Set before initiating a tab switch programmatically to prevent it being treated the same as a user-switched tab and
     * scrolling to the given section.
     */
    private var suppressTabSelect = false

    /**
     * When non-null, cmdFileSelected sends the chosen file to ConvertToPdfService before it checks
     * any pending PDF action. Each new request clears it, and so does a finished status through
     * resetPendingRequest.
     */
    override var format: ConvertToPdfService.Format? = null
    private var pendingSecurityAction: SecurityAction? = null
    override var requestingPdfForEditing: Boolean = false
    override var awaitingPermissionResult: Boolean = false
    override var pendingViewId: Int? = null

    /** Whether the last file request offered every supported format rather than one. */
    private var allSupportedFormats = false

    override val isPdfOnly: Boolean
        get() = false

    override val via: String
        get() = screenTag

    override fun setAllSupportedFormats(value: Boolean) {
        allSupportedFormats = value
    }

    override val fragment: ConvertFiles
        get() = this

    override val headerView: TabLayout?
        get() = tabLayout

    val projectId: Long?
        get() = null

    /**
     * Two columns on a phone in portrait, three in landscape or on a tablet.
     */
    override val spanCount get() = if (!isLandscape() && !isTablet) 2 else 3

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        recyclerView.run {
            // The bottom padding adds the bottom navigation height only inside a DrawerActivity,
            // so the last row is not hidden behind that bar.
            setPadding(
                dpToPx(10),
                dpToPxF(4f).toInt(),
                dpToPxF(10f).toInt(),
                dpToPxF(4f).toInt() + if (activity is DrawerActivity) dimenPx(R.dimen.bottom_navigation_height) else 0
            )
            applyWindowInsets()
            addItemDecoration(BoldSectionsDecoration(this@ConvertFiles, titleSideMargin = 18f))
        }

        tabLayout?.run {
            addOnTabSelectedListener(this@ConvertFiles)
            // Tab 1 reads "… to PDF" and tab 2 reads "PDF to …", built from one format string with
            // the arguments swapped.
            getTabAt(1)?.text = formattedStringRes(R.string.s1_to_s2_conversion, "…", "PDF")
            getTabAt(2)?.text = formattedStringRes(R.string.s1_to_s2_conversion, "PDF", "…")
            // With no supported security actions the security section is empty, so its tab is
            // removed. Tab 3 is then out of range: onTabSelected finds nothing there, and the
            // scroll sync selects the last tab left.
            if (SecurityAction.supported().isEmpty()) removeTabAt(3)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<SectionedRecyclerScreenFragment>.onCreate(savedInstanceState)
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)

        val args = argumentsBundle

        // The start action and its item are removed from the arguments after being read, so a
        // later onCreate with the same bundle does not start them again.
        if (args.containsKey("argAction")) {
            // valueOf throws if the stored name is not a PdfConvertService.Action constant.
            startAction = PdfConvertService.Action.valueOf(args.getString("argAction")!!)
            pendingUrl = itemArg
            args.remove("argAction")
            args.remove("item")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<SectionedRecyclerScreenFragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Completes an export that exportPdf left waiting. On a denial it explains why access is
        // needed; on a grant it exports in the remembered format. Both pending fields are cleared
        // either way.
        if (requestCode == 9001) {
            val project = pendingProject

            if (project != null) {
                if (grantResults.anyDenied())
                    toastMessage(
                        formattedStringRes(
                            R.string.s_need_access_to_your_downloads_folder_to_save_your_file,
                            AppInfo.appName
                        )
                    )
                else
                    pendingExportFormat?.let { exportPdf(project, it, screenTag) }

                pendingProject = null
                pendingExportFormat = null
            }
        } else if (requestCode == 5002 && pendingSecurityAction != null && pendingProject != null) {
            if (!grantResults.anyDenied())
                pendingSecurityAction!!.execute(pendingProject!!)

            pendingSecurityAction = null
            pendingProject = null
        } else {
            super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 99 brings back an image. Its encoding chooses PNG or JPG, and the image uri
        // is passed as intent data to ConvertToPdfService, with the format ordinal under "index".
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                ImageProvider.processResult(data, activity ?: return, R.string.loading) { image ->
                    if (image != null) {
                        val format = if (image.isPng)
                                ConvertToPdfService.Format.PNG
                            else
                                ConvertToPdfService.Format.JPG

                        // Paid formats report onConvertToPdfStarted. Free ones start the service
                        // without it.
                        if (!format.isFree)
                            onConvertToPdfStarted()

                        OneSignal.promptForPushNotifications()

                        activity?.let {
                            it.startServiceCompat(
                                it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(image.uri)
                            )
                        }
                    } else
                        toast(R.string.please_use_another_app_as_the_source)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_convert_files

    override fun onDestroyView() {
        // Removes the listener added in initView, so a destroyed view's tab layout does not keep
        // calling into this fragment.
        tabLayout?.removeOnTabSelectedListener(this@ConvertFiles)
        super.onDestroyView()
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<ActionBarHost>.ItemHolder =
        if (viewType == VIEW_TYPE_DESCRIPTION)
            ViewHolder(v)
        else
            super.createViewHolder(v, viewType)

    /**
     * Holder for rows that have a description. Which of the two lock views shows depends on
     * whether the item is a SecurityAction, whether it is free and whether the user has PDF
     * security access.
     */
    inner class ViewHolder(v: View) : SectionItemHolder(v) {
        private val descriptionText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvDescription) }
        val lockedText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.tvLocked) }
        private val lockedIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivLocked) }

        override fun bind(position: Int, item: ActionBarHost) {
            super.bind(position, item)

            // Non-security items get a null action here, so the lock icon is always hidden for
            // them.
            val action = item as? SecurityAction

            lockedText.visibility =
                if (action != null && action.isFree && !hasPdfSecurityAccess) View.VISIBLE else View.GONE

            lockedIcon.visibility =
                if (action == null || action.isFree || hasPdfSecurityAccess) View.GONE else View.VISIBLE

            // When descriptionRes is null, the text view keeps whatever it showed before.
            item.descriptionRes?.let { descriptionText.setText(it) }
        }
    }

    override fun onResume() {
        // Restores the status saved in user preferences before the supertypes resume, so the strip
        // and action button match work that ran while this screen was away.
        setStatus(userPreferences.get<FileTransferEvent?>("prefsKeyConvertStatus"))

        super<SectionedRecyclerScreenFragment>.onResume()
        super<PdfEditingEntryPoint>.onResume()

        // A click held for permission is replayed only when resumeClickPending is set. The flag is
        // reset on every resume, so a later resume does not replay an old click.
        if (resumeClickPending) {
            pendingPosition?.let {
                onItemSelected(it)
                pendingPosition = null
            }
        }

        resumeClickPending = false

        // With a URL, the start action runs on that PDF. Without one, the picker opens for the
        // action. With no start action, nothing happens.
        pendingUrl.let { url ->
            if (url != null && startAction != null)
                (startAction ?: return@let).execute(url)
            else if (startAction != null)
                requestConvertFile(startAction ?: return@let)
        }

        startAction = null
        pendingUrl = null
        activity?.setTitle(R.string.convert_files)
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdExecuteAction" -> {
                // Handles only events aimed at this fragment, matched by its hashCode as the
                // request id, that ask for the user's PDFs. Merge clears Cache.pdfsToMerge first
                // so earlier picks are not carried over.
                if (event.id == hashCode() && event.data == FileSource.MY_PDFS) {
                    if (pendingConvertAction == PdfConvertService.Action.MERGE_PDF)
                        Cache.pdfsToMerge.clear()

                    (pendingConvertAction ?: pendingSecurityAction)?.let { openUserPdfs(it, null) }
                }
            }
            "cmdFileSelected" -> {
                if (event.id == hashCode()) {
                    val filePath = event.data as Uri

                    // A pending convert-to-PDF format wins. If its service start gives a non-null
                    // result the event is done. Otherwise control falls through to the PDF action,
                    // and then to the security action.
                    format?.let { format ->
                        if (!format.isFree)
                            onConvertToPdfStarted()

                        OneSignal.promptForPushNotifications()

                        val service = activity?.let {
                            it.startServiceCompat(
                                it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(filePath)
                            )
                        }

                        if (service != null)
                            return
                    }

                    // A null here means there is no pending action or no attached activity, which
                    // passes control to the security action below.
                    val service = pendingConvertAction?.let { action ->
                        if (!action.isFree)
                            onPdfToolStarted()

                        OneSignal.promptForPushNotifications()

                        activity?.let {
                            it.startServiceCompat(
                                it.intentFor<PdfConvertService>("index" to action.ordinal).setData(filePath)
                            )
                        }
                    }

                    if (service == null) {
                        // Security actions import the file as a project first. A password is asked
                        // for unless the action removes protection, and the action then runs on
                        // the imported project.
                        pendingSecurityAction?.let { action ->
                            toolbarActivity?.importFile(
                                filePath,
                                screenTag,
                                humanize(action.name),
                                askPassword = !action.removesProtection
                            ) { project ->
                                action.execute(project)
                            }
                        }
                    }
                }
            }
            "cmdFilesSelected" -> {
                if (event.id == hashCode()) {
                    // Multi-select result, used for merge. An empty URI list, no pending action or
                    // a detached activity starts nothing.
                    lifecycleScope.safeLaunch {
                        // Entries that are not Uri are dropped, and a payload that is not a list
                        // gives an empty list.
                        val uris = (event.data as? List<*>)?.filterIsInstance<Uri>().orEmpty()
                        val action = pendingConvertAction
                        val activity = activity

                        if (uris.isNotEmpty() && action != null && activity != null) {
                            // The first file goes in as data, all of them in the clip data
                            val clip = ClipData.newRawUri(null, uris.first())
                            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }

                            activity.startServiceCompat(
                                activity.intentFor<PdfMergeService>("index" to action.ordinal)
                                    .setData(uris.first())
                                    .apply { clipData = clip }
                            )
                        }
                    }
                }
            }
            "cmdFileDownloaded" -> {
                // When the data is not a FileTransferEvent, event.item is the uri compared with
                // the current status. A match clears the strip before the entry point gets the
                // event.
                val w = event.data as? FileTransferEvent
                val filePath = currentStatus?.uri == (w?.uri ?: event.item)

                if (filePath)
                    setStatus(null, event.command, true)

                super<PdfEditingEntryPoint>.onEventMainThread(event)
            }
            "cmdPdfConvertProgress",
            "cmdPdfMergeProgress",
            "cmdExportProgress",
            "cmdFileDownloadProgress",
            "cmdPdfMergeFail",
            "cmdExportFail",
            "cmdFileDownloadFail",
            "cmdPdfConvertFail",
            "cmdPdfConvertSuccess",
            "cmdPdfMergeSuccess",
            "cmdExportSuccess" -> {
                // Decides whether the strip shows this event. A null payload on a failure only
                // toasts, unless showError is false. Failed download, merge or export events are
                // passed to the entry point without changing the strip, except when their action
                // is CONTACT (the snackbar is dismissed) or UPLOAD_AGAIN. cmdPdfConvertFail is not
                // in failedTransfer, so it always reaches setStatus.
                val w = event.data as FileTransferEvent?
                val failedTransfer = event.command == "cmdFileDownloadFail" ||
                        event.command == "cmdPdfMergeFail" ||
                        event.command == "cmdExportFail"

                if (w == null && event.command.endsWith("Fail")) {
                    if (event.showError != false)
                        toast(R.string.request_cancelled)
                } else if (!failedTransfer || w?.action != FileAction.CONTACT) {
                    if (failedTransfer && w?.action != FileAction.UPLOAD_AGAIN) {
                        super<PdfEditingEntryPoint>.onEventMainThread(event)
                        return
                    }
                } else {
                    snackbarRef?.get()?.dismiss() ?: toolbarActivity?.snackbarRef?.get()?.dismiss()
                }

                // A null payload on a failure still reaches setStatus, which clears the strip.
                setStatus(w, event.command, true)
            }
            "cmdNotifyProUnlocked" -> {
                // Replays the held security action now that access may exist. If the action is not
                // in items, indexOf gives -1, getOrNull gives null, and the selection does
                // nothing.
                pendingSecurityAction?.let { action ->
                    val index = items.indexOf(action)

                    onItemSelected(index)
                }

                // Rebinds all rows so the lock badges show the new access.
                notifyDataSetChanged()
            }
            "cmdEmailValidated" -> {
                // The event number is a view id. Clicking that view replays the action that waited
                // for email verification. Zero means there is nothing to replay.
                if (event.number != 0) {
                    val viewId = event.number
                    view?.findViewById<View>(viewId)?.callOnClick()
                }
            }
            else -> super<PdfEditingEntryPoint>.onEventMainThread(event)
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Clears the flag in case a programmatic select of the current tab fired only a reselect.
        suppressTabSelect = false
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (suppressTabSelect) {
            suppressTabSelect = false
            return
        }

        // Maps a tab to the first item of its section. With the default items, tab 0 → 0
        // (MERGE_PDF), tab 1 → 3 (DOC), tab 2 → 9 (PDF_TO_JPG, the first action named "PDF…"), and
        // tab 3 → the first SecurityAction. A missing item gives -1 and no scroll.
        val index = when (tab?.position ?: -1) {
            0 -> 0
            1 -> items.indexOfFirst { it is ConvertToPdfService.Format }
            2 -> items.indexOfFirst { (it as? PdfConvertService.Action)?.name?.startsWith("PDF") == true }
            3 -> items.indexOfFirst { it is SecurityAction }
            else -> -1
        }
        if (index > -1)
            // Item indices are converted to adapter positions because section headers take up
            // adapter slots.
            scrollToPosition(toAdapterPosition(index), 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<SectionedRecyclerScreenFragment>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
    }

    val showsToolbar: Boolean get() = true

    override fun onItemClick(v: View, position: Int) {
        onItemSelected(position)
    }

    fun onItemSelected(position: Int) {
        when (val item = items.getOrNull(position)) {
            is PdfConvertService.Action -> {
                // && binds tighter than ||. A free action needs a verified email or a business
                // account, and a premium user may use any action. For example, a verified user who
                // is not premium picking a paid action is asked to verify.
                if (item.isFree && (isEmailVerified || isBusinessUser) || isPremiumUser) {
                    val permissionRequestCode = 5002
                    val readPermission = Manifest.permission.READ_EXTERNAL_STORAGE
                    val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

                    // When permission is not yet granted, the position is kept so onResume can
                    // replay the click.
                    if (ensurePermissions(permissionRequestCode, readPermission, writePermission))
                        requestConvertFile(item)
                    else
                        pendingPosition = position
                } else {
                    promptAccountVerification()
                }
            }
            is ConvertToPdfService.Format -> {
                // Clearing the other pending routes makes sure the file picked next is handled as
                // a convert-to-PDF format.
                pendingSecurityAction = null
                pendingConvertAction = null

                executeFormat(position, item) {
                    requestFileFor(item, forEditing = false)
                }
            }
            is SecurityAction -> {
                // A paid action without security access opens the upgrade screen. Premium and
                // business users keep the action, so cmdNotifyProUnlocked can reopen it after
                // purchase.
                if (!item.isFree && !hasPdfSecurityAccess) {
                    if (isPremiumUser || isBusinessUser) {
                        pendingSecurityAction = item
                    }
                    openUpgrade(activity, "PDF security " + item.key)
                } else if (!item.isFree && !isPremiumUser && !isBusinessUser) {
                    promptAccountVerification()
                } else {
                    val permissionRequestCode = 5002
                    val readPermission = Manifest.permission.READ_EXTERNAL_STORAGE
                    val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

                    if (ensurePermissions(permissionRequestCode, readPermission, writePermission))
                        requestSecurityFile(item)
                    else
                        pendingPosition = position
                }
            }
            // An out-of-range position gives null and is ignored. Any other item type is a
            // programming error.
            null -> {}
            else -> error("Unsupported item type ${item::class.java.name}")
        }
    }

    // region Execute from URL
    private fun PdfConvertService.Action.execute(url: String) {
        // Loads the PDF at url off the main thread, then waits for a layout pass before applying
        // the action. The result is dropped if no project comes back or the fragment is no longer
        // usable.
        val action = this

        lifecycleScope.safeLaunch {
            val project = getRawPdf(url)

            if (project != null && isUsable) {
                recyclerView.onGlobalLayout(this@ConvertFiles) {
                    activity?.let { activity ->
                        NotificationService.cancelNotification<PdfConvertService>(
                            activity,
                            NotificationService.notificationId(url)
                        )
                    }
                    // processProject reloads the project with the activity, then passes the
                    // updated copy to handleActionWithProject. It does nothing when detached.
                    processProject(action, project)
                }
            }
        }
    }

    /**
     * Project.fromPdf runs on the IO dispatcher. A null result means no project could be built
     * from the url.
     */
    internal suspend fun getRawPdf(url: String): Project? = withDispatcher(ioDispatcher()) {
        Project.fromPdf(url)
    }
    // endregion

    internal fun processProject(action: PdfConvertService.Action, project: Project) =
        activity?.let { activity ->
            project.reload(activity) { updated ->
                handleActionWithProject(action, updated)
            }
        }

    private fun handleActionWithProject(action: PdfConvertService.Action, project: Project?) {
        // Callbacks may come back after the fragment is detached, so they stop here before
        // touching preferences or views.
        if (!isUsable)
            return

        // The saved status is dropped and the strip cleared before acting, so the finished
        // conversion is not shown again on the next resume.
        userPreferences.removeKey("prefsKeyConvertStatus")
        setStatus(null, triggerAction = true)

        if (project == null)
            return

        val format = action.exportFormat

        if (format != null) {
            // Split needs at least two pages. A one-page PDF shows a message and is not exported.
            if (action == PdfConvertService.Action.SPLIT_PDF && project.pages.size < 2) {
                toast(R.string.pdf_has_only_one_page_and_cannot_be_split)
            } else if (!exportPdf(project, format, screenTag, split = action == PdfConvertService.Action.SPLIT_PDF)) {
                // Export waits for the storage permission result
                pendingProject = project
                pendingExportFormat = format
            }
        } else {
            // Only MERGE_PDF has no export format. It opens the user's PDFs with this project, so
            // more files can be added to the merge.
            if (action != PdfConvertService.Action.MERGE_PDF)
                throw IllegalStateException()

            openUserPdfs(action, project)
        }
    }

    /**
     * Opens the user's PDFs screen on the back stack. The project goes as JSON (null when there is
     * none), and the item's ordinal is stored under a key for its type. Items of other types add
     * no action key.
     */
    private fun openUserPdfs(item: ActionBarHost, project: Project?) {
        toolbarActivity?.let { activity ->
            val fragment = Screen.USER_PDFS.create()
            fragment.addArguments("argProject" to project?.toJsonString())

            when (item) {
                is ConvertToPdfService.Format ->
                    fragment.argumentsBundle.putInt("argConvertToPdfAction", item.ordinal)
                is PdfConvertService.Action ->
                    fragment.argumentsBundle.putInt("argPdfConvertAction", item.ordinal)
                is SecurityAction ->
                    fragment.argumentsBundle.putInt("argPdfSecurityAction", item.ordinal)
            }

            activity.showScreen(fragment, R.id.container, addToBackStack = true)
        }
    }

    /**
     * No row shows an icon drawable.
     */
    override fun getItemIcon(position: Int, item: ActionBarHost): Int? = 0

    override fun getSectionHeaderHeight(position: Int) = dpToPx(60)

    /**
     * Runs [request] for the convert-to-PDF [format] once storage access is granted; otherwise the
     * position is kept so that the click is replayed on resume.
     */
    private fun executeFormat(position: Int, format: ConvertToPdfService.Format, request: (ConvertToPdfService.Format) -> Unit) {
        // The same request code (5002) and permission pair are used by the item clicks in
        // onItemSelected.
        if (ensurePermissions(5002, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            request(format)
        else
            pendingPosition = position
    }

    /** Ends the pending file request, so a later file result is not taken for it. */
    private fun resetPendingRequest() {
        format = null
        requestingPdfForEditing = false
    }

    // region Convert action
    private fun requestConvertFile(action: PdfConvertService.Action) {
        // Clearing the format and the security action sends the next file event to this PDF
        // action. requestingPdfForEditing is cleared so the entry point does not take the file.
        format = null
        pendingSecurityAction = null
        pendingConvertAction = action
        requestingPdfForEditing = false

        Analytics.logEvent("Request file for", mapOf("action" to lowerCaseName(action)))

        // The picker opens only after file access is granted. Its request id is this fragment's
        // hashCode, the value that onEventMainThread checks.
        toolbarActivity?.requestFileAccess {
            toolbarActivity?.let { activity ->
                val picker = DialogScreen.FILE_PICKER.create()
                picker.addArguments(
                    "argPdfConvertAction" to action.ordinal,
                    "argMultiSelect" to (action == PdfConvertService.Action.MERGE_PDF)
                )
                picker.setMimeType("application/pdf")
                picker.setDialogTitle(action.title)
                picker.setRequestId(hashCode())

                // Merge reports the tool start when the picker opens. Single-file paid actions
                // report it when their file arrives.
                if (action == PdfConvertService.Action.MERGE_PDF)
                    onPdfToolStarted()

                activity.showDialog(picker)
            }
        }
    }

    private fun requestSecurityFile(action: SecurityAction) {
        // Same routing as requestConvertFile, with the security action as the only pending route
        // and single selection.
        format = null
        pendingSecurityAction = action
        pendingConvertAction = null
        requestingPdfForEditing = false

        Analytics.logEvent("Request file for", mapOf("action" to lowerCaseName(action)))

        toolbarActivity?.requestFileAccess {
            toolbarActivity?.let { activity ->
                val picker = DialogScreen.FILE_PICKER.create()
                picker.addArguments("argPdfConvertAction" to action.ordinal)
                picker.setMimeType("application/pdf")
                picker.setDialogTitle(stringRes(action.titleRes))
                picker.setRequestId(hashCode())
                activity.showDialog(picker)
            }
        }
    }
    // endregion

    override fun getItemViewType(position: Int) = if (items[position].descriptionRes != null) VIEW_TYPE_DESCRIPTION else 0

    /**
     * The three organize actions are matched before the type checks because they are also
     * PdfConvertService actions. Every other action falls to "convert from PDF".
     */
    override fun getSectionTitle(position: Int) = stringRes(
        when (items[position]) {
            PdfConvertService.Action.MERGE_PDF,
            PdfConvertService.Action.SPLIT_PDF,
            PdfConvertService.Action.SHRINK_PDF -> R.string.organize_pdf
            is ConvertToPdfService.Format -> R.string.convert_to_pdf
            is SecurityAction -> R.string.pdf_security
            else -> R.string.convert_from_pdf
        }
    )

    /**
     * A section starts wherever an item's runtime class differs from the previous one, so the
     * order in getDefaultItems decides the sections. Position 0 is tested first, so prevItem!! is
     * never reached with null.
     */
    override fun isSectionStart(position: Int): Boolean {
        val prevItem = if (position == 0) null else items[position - 1]
        return position == 0 || items[position]::class.java != prevItem!!::class.java
    }
    override fun isRefreshEnabled() = false

    override fun getItemLayoutId(viewType: Int) = if (viewType == VIEW_TYPE_DESCRIPTION) R.layout.item_conversion_action_with_description else R.layout.item_conversion_action

    /**
     * Fixed layout: 0–2 organize, 3–8 convert to PDF, 9–11 convert from PDF, then every supported
     * security action. The tab mapping in onTabSelected and syncTab depends on this order.
     */
    override fun getDefaultItems(): List<ActionBarHost> =
        listOf<ActionBarHost>(
            PdfConvertService.Action.MERGE_PDF,
            PdfConvertService.Action.SPLIT_PDF,
            PdfConvertService.Action.SHRINK_PDF,
            ConvertToPdfService.Format.DOC,
            ConvertToPdfService.Format.DOCX,
            ConvertToPdfService.Format.JPG,
            ConvertToPdfService.Format.AI,
            ConvertToPdfService.Format.PPT,
            ConvertToPdfService.Format.PPTX,
            PdfConvertService.Action.PDF_TO_JPG,
            PdfConvertService.Action.PDF_TO_PNG,
            PdfConvertService.Action.PDF_TO_DOC
        ) + SecurityAction.supported()

    override fun initRecycler() {
        super.initRecycler()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Selects the tab of the section currently in view, or the last one once the end is reached
            fun syncTab() {
                val tabLayout = tabLayout ?: return

                // Once the last item is visible, the last tab is selected, because the final
                // section may be too short to reach the top. Otherwise the first visible item's
                // section gives the tab. For example, DOCX at the top gives tab 1.
                val tabIndex = if (getItemPosition(lastVisiblePosition) < items.lastIndex) {
                    when (items.getOrNull(getItemPosition(firstVisiblePosition))) {
                        // These three are listed before "is PdfConvertService.Action" so organize
                        // items map to tab 0 and not tab 2.
                        PdfConvertService.Action.MERGE_PDF,
                        PdfConvertService.Action.SPLIT_PDF,
                        PdfConvertService.Action.SHRINK_PDF -> 0
                        is ConvertToPdfService.Format -> 1
                        is PdfConvertService.Action -> 2
                        is SecurityAction -> 3
                        else -> -1
                    }
                } else
                    tabLayout.tabCount - 1

                if (tabIndex != tabLayout.selectedTabPosition) {
                    // The flag makes onTabSelected skip its scroll, so the list does not jump to
                    // the top of the section being scrolled through.
                    suppressTabSelect = true

                    tabLayout.selectTab(tabLayout.getTabAt(tabIndex))
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Syncs when a scroll settles or stops, and on every scroll step while dragging.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING)
                    syncTab()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING)
                    syncTab()
            }
        })
    }

    /**
     * The strip, progress bar, text and action button all follow status, and a null status hides
     * them. event defaults to the status's own event. triggerAction lets some actions start
     * themselves without a tap.
     */
    private fun setStatus(status: FileTransferEvent?, event: String? = status?.event, triggerAction: Boolean = false) {
        currentStatus = status

        // The toolbar state is refreshed first, before the strip changes.
        toolbarActivity?.updateToolbarState()

        val gone = if (status != null) View.VISIBLE else View.GONE
        // Without a status the frame shrinks to 1 px and is hidden. With a status it is 4 dp tall.
        progressFrame?.layoutParams?.height = if (status != null) dpToPx(4) else 1
        progressFrame?.visibility = gone
        progressFrame?.requestLayout()
        progressBar?.visibility = gone
        progressBar?.progress = status?.progress ?: 0
        progressBar?.isIndeterminate = status?.indeterminate == true
        progressText?.text = status?.status
        progressText?.visibility = gone
        convertLayout?.visibility = gone
        actionButton?.visibility = if (status?.action != null) View.VISIBLE else View.INVISIBLE

        // A completed conversion or download that needs no action is cleared at once: its
        // notifications are cancelled, the saved status is removed, and the strip is reset through
        // a nested call.
        if (status?.action == null && (event == "cmdPdfConvertSuccess" || event == "cmdFileDownloaded") && status?.indeterminate != true) {
            status?.let { cancelNotifications(it) }
            userPreferences.removeKey("prefsKeyConvertStatus")

            setStatus(null)
        }

        // Clearing the strip also dismisses this fragment's snackbar, or the toolbar activity's
        // when this one has none.
        if (status == null) {
            snackbarRef?.get()?.dismiss() ?: toolbarActivity?.snackbarRef?.get()?.dismiss()
            return
        }

        // A finished transfer ends the pending request, so a later file result is not routed to
        // it.
        if (status.finished)
            resetPendingRequest()

        status.action?.let { failureCode ->
            convert.button.execute.set(actionButton, failureCode.name)

            actionButton?.let { button ->
                val icon = when (failureCode) {
                    // Each branch sets the click handler, the tooltip and the icon for one action
                    // code. A code not listed gets icon 0.
                    FileAction.CANCEL -> {
                        onActionClick(status) {
                            cancelAllConversionNotifications(this)
                        }
                        R.drawable.ic_close_24dp
                    }
                    FileAction.RETRY -> {
                        // When no per-path preference exists for this uri, the retry goes through
                        // ConvertToPdfService; otherwise it goes through PdfConvertService.
                        val allowCellular = !userPreferences.contains("prefsKeyPdfConversionForPath_" + status.uri)
                        onActionClick(status) {
                            retryConversion(status, allowCellular, this)
                        }
                        actionButton?.setTooltip(R.string.retry)
                        R.drawable.ic_refresh_24dp
                    }
                    FileAction.UPGRADE,
                    FileAction.UPGRADE_PROCESSING -> {
                        onActionClick(status) {
                            showUpgradeDialog(failureCode, this)
                        }
                        // Only plain UPGRADE clicks itself, and only when triggerAction is set and
                        // the toolbar activity is running. UPGRADE_PROCESSING waits for a tap.
                        if (triggerAction && status.action == FileAction.UPGRADE
                            && toolbarActivity?.running == true)
                            actionButton?.callOnClick()
                        actionButton?.setTooltip(if (failureCode == FileAction.UPGRADE_PROCESSING)
                            R.string.upgrade_for_faster_processing
                        else
                            R.string.upgrade)
                        R.drawable.ic_trending_up_24dp
                    }
                    FileAction.ENTER_PASSWORD,
                    FileAction.REENTER_PASSWORD -> {
                        onActionClick(status) {
                            openPasswordActivity(status, failureCode, this)
                        }
                        // Both password codes open the password screen right away when triggered
                        // and the activity is running.
                        if (triggerAction && toolbarActivity?.running == true)
                            actionButton?.callOnClick()
                        actionButton?.setTooltip(R.string.enter_password)
                        R.drawable.ic_lock_24dp
                    }
                    FileAction.UPLOAD_OTHER,
                    FileAction.UPLOAD_AGAIN -> {
                        onActionClick(status) {
                            reuploadPdf(status, this)
                        }
                        actionButton?.setTooltip(R.string.upload_other_pdf)
                        R.drawable.ic_close_24dp
                    }
                    FileAction.CONTACT -> {
                        onActionClick(status) {
                            reportConversionProblem(status)
                        }
                        actionButton?.setTooltipText(formattedStringRes(R.string.contact_s, AppInfo.supportName))
                        R.drawable.ic_feedback_24dp
                    }
                    // The remaining codes set only the tooltip and icon here. Their click handler
                    // comes from the PdfConvertService mapping that follows.
                    FileAction.SPLIT_PDF -> {
                        actionButton?.setTooltip(R.string.split_pdf)
                        R.drawable.ic_call_split_24dp
                    }
                    FileAction.MERGE_PDF -> {
                        actionButton?.setTooltip(R.string.merge_pdfs)
                        R.drawable.ic_call_merge_24dp
                    }
                    FileAction.SHRINK_PDF -> {
                        actionButton?.setTooltip(R.string.compress_pdf)
                        R.drawable.ic_shrink_file_24dp
                    }
                    FileAction.PDF_TO_JPG ->
                    {
                        actionButton?.setTooltipText(formattedStringRes(R.string.convert_s1_to_s2, "PDF", "JPG"))
                        R.drawable.ic_photo_library_24dp
                    }
                    FileAction.PDF_TO_PNG ->
                    {
                        actionButton?.setTooltipText(formattedStringRes(R.string.convert_s1_to_s2, "PDF", "PNG"))
                        R.drawable.ic_photo_library_24dp
                    }
                    FileAction.PDF_TO_DOC ->
                    {
                        actionButton?.setTooltipText(formattedStringRes(R.string.convert_s1_to_s2, "PDF", "DOC"))
                        R.drawable.ic_insert_drive_file_24dp
                    }
                    else -> 0
                }
                button.setImageResource(icon)
            }

            // Action codes that map to a PdfConvertService action replace the click handler set
            // above with one that reloads the PDF and applies the action. After a success that
            // expects the user's action they run once the toolbar activity is running.
            PdfConvertService.Action.fromFileAction(failureCode)?.let { action ->
                onActionClick(status) {
                    launchStatusUpdate(status, action)
                }

                // Auto-runs only for a definite conversion success that came through a triggered
                // update. Indeterminate statuses and other events wait for a tap.
                if (triggerAction && event == "cmdPdfConvertSuccess" && !status.indeterminate)
                    toolbarActivity?.run {
                        doWhenRunning {
                            launchStatusUpdateInToolbar(status, this, action)
                        }
                    }
            }
        }
    }

    /**
     * Each call replaces the view's click listener. A tap first cancels the status's
     * notifications, then runs action with the activity as receiver, and does nothing once
     * detached.
     */
    private fun onActionClick(status: FileTransferEvent?, view: View? = actionButton, action: Activity.() -> Unit) =
        view?.setOnClickListener {
            status?.let { cancelNotifications(it) }

            activity?.let(action)
        }

    // region Conversions
    private fun retryConversion(w: FileTransferEvent, allowCellular: Boolean, activity: Activity) {
        // retryAction holds an enum constant name. It is resolved as a ConvertToPdfService.Format
        // when allowCellular is true, otherwise as a PdfConvertService.Action. valueOf throws for
        // a name missing from the chosen enum. The file goes by "item" uri, with the data set to
        // null.
        w.retryAction?.let { firstFailureType ->
            if (allowCellular)
                activity.startServiceCompat(activity.intentFor<ConvertToPdfService>("index" to
                        ConvertToPdfService.Format.valueOf(firstFailureType).ordinal,
                    "item" to w.uri).setData(null))
            else
                activity.startServiceCompat(activity.intentFor<PdfConvertService>("index" to
                        PdfConvertService.Action.valueOf(firstFailureType).ordinal,
                    "item" to w.uri).setData(null))
        }
    }

    /**
     * Rebuilds the project from the uri, clears its conversion state, and saves it. The saved
     * status and the strip are then cleared, so the user can pick another PDF.
     */
    private fun reuploadPdf(status: FileTransferEvent, activity: Activity) {
        val project = Project.fromPdf(status.uri)
        clearConversionState(status.uri)
        Project.save(project, activity, userPreferences)
        userPreferences.removeKey("prefsKeyConvertStatus")

        setStatus(null, triggerAction = true)
    }

    private fun Activity.reportConversionProblem(status: FileTransferEvent) {
        // The support request's "reason" is set from whether the status text contains a fixed
        // phrase.
        contactSupport {
            it.put(
                "reason",
                if (status.status.contains("Adobe LiveCycle Forms Designer")) "unsupported_xfa_pdf" else "android_error"
            )
        }
    }

    /**
     * The password screen gets the file uri and the failure ordinal, which tells it whether this
     * is a first or a repeated attempt.
     */
    private fun openPasswordActivity(w: FileTransferEvent, failure: FileAction, activity: Activity) =
        activity.startActivity(activity.intentFor<PdfPasswordActivity>("item" to w.uri, "index" to failure.ordinal))

    private fun showUpgradeDialog(failureCode: FileAction, activity: Activity) {
        val convertFaster = failureCode == FileAction.UPGRADE_PROCESSING

        // The label passed to the upgrade screen says whether speed or file size caused the
        // prompt.
        openUpgrade(activity, if (convertFaster) "Convert faster" else "Convert bigger files")
    }
    // endregion

    // region Status updates
    private fun launchStatusUpdate(w: FileTransferEvent, status: PdfConvertService.Action) {
        // Runs in the fragment's lifecycle scope, so the reload is dropped if the fragment's
        // lifecycle ends first.
        lifecycleScope.safeLaunch {
            getRawPdf(w.uri)?.let { processProject(status, it) }
        }
    }

    /**
     * Runs in the toolbar activity's scope so the work continues while this fragment is not in
     * front. Only a status that expects the user's action is applied here (the service goes on by
     * itself with any other), and its notification is taken down once the action has started.
     */
    private fun launchStatusUpdateInToolbar(w: FileTransferEvent, toolbar: ToolbarActivity, status: PdfConvertService.Action) {
        toolbar.lifecycleScope.safeLaunch {
            StatusDelayJob(this@ConvertFiles, w, toolbar, status).run()
        }
    }
    // endregion

    // region Notification management
    internal fun cancelNotifications(w: FileTransferEvent) {
        // A notification id of 0 means no notification, so nothing is cancelled. Any other id is
        // cancelled for each of the four services.
        if (w.notificationId != 0) {
            activity?.let { activity ->
                NotificationService.cancelNotification<PdfExportService>(activity, w.notificationId)
                NotificationService.cancelNotification<PdfConvertService>(activity, w.notificationId)
                NotificationService.cancelNotification<PdfMergeService>(activity, w.notificationId)
                NotificationService.cancelNotification<ConvertToPdfService>(activity, w.notificationId)
            }
        }
    }
    // endregion

    companion object {
        /**
         * Any value other than this one uses the plain item layout. getItemViewType returns 0 for
         * rows without a description.
         */
        const val VIEW_TYPE_DESCRIPTION = 1

        /**
         * Cancels every notification of the two conversion services only. Merge and export
         * notifications stay.
         */
        private fun cancelAllConversionNotifications(activity: Activity) {
            NotificationService.cancelAll<PdfConvertService>(activity)
            NotificationService.cancelAll<ConvertToPdfService>(activity)
        }
    }
}
