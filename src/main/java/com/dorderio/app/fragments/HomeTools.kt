/*
 * Builds the home tools screen: when the view is created, each tool card and each other-app button
 * is either given a click handler or hidden, based on feature checks. Clicks log an analytics
 * event and then schedule a command string, start a picker activity, show a dialog or push a
 * convert screen. The video editor path runs through the event bus. The options dialog is tagged
 * with this fragment's hashCode, the chosen part type returns as "cmdExecuteAction", and picker
 * results return with the same hash as text. Lifecycle and permission callbacks explicitly call
 * both ScreenFragment's and PdfEditingEntryPoint's versions, in that order.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.createFragmentIntent
import com.dorderio.app.utilities.getMicroApp
import com.dorderio.app.utilities.hideSection
import com.dorderio.app.utilities.isAppsHidden
import com.dorderio.app.utilities.isAllToolsHidden
import com.dorderio.app.utilities.isConvertToolsEnabled
import com.dorderio.app.utilities.isDigitalCardFlowEnabled
import com.dorderio.app.utilities.isPdfEditorEnabled
import com.dorderio.app.utilities.isPdfEditorSameApp
import com.dorderio.app.utilities.isPdfImportEnabled
import com.dorderio.app.utilities.isRemoveBackgroundEnabled
import com.dorderio.app.utilities.isVideoEditorEnabled
import com.dorderio.app.utilities.openApp
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.applyWindowInsets
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.analyticsItemName
import com.dorderio.core.util.createActivityIntent
import com.dorderio.core.util.launchOnScope
import com.dorderio.core.util.putArguments
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withId
import de.greenrobot.event.EventBus

class HomeTools : ScreenFragment(), PdfEditingEntryPoint {
    /**
     * Static handlers take an optional View that they never read, so they can be called with no
     * arguments from the listeners below. Each one logs the click and then only schedules a
     * command string, leaving the real work to whatever handles that command.
     */
    companion object {
        @JvmStatic
        fun onDigitalCardClick(view: View? = null) {
            Analytics.logEvent("Tool click", mapOf("item" to "digital_card"))
            "cmdTryDigitalCard".scheduleTask()
        }

        @JvmStatic
        fun onConvertFilesClick(view: View? = null) {
            Analytics.logEvent("Tool click", mapOf("item" to "convert_file"))
            "cmdShowConvertScreen".scheduleTask()
        }
    }

    /**
     * Identifies this fragment as the HOME_TOOLS screen. screenName is also returned by via, so
     * analytics and entry-point flows see the value "home".
     */
    override val screen = Screen.HOME_TOOLS
    val screenName = "home"
    val self: HomeTools get() = this

    /**
     * Tool cards are looked up by id through FragmentLazyView delegates, and this class reads them
     * only in onViewCreated2, once the view exists.
     */
    val editPdfView: View by FragmentLazyView<View>(this, R.id.cvEditPdf)
    val digitalCardView: View by FragmentLazyView<View>(this, R.id.cvDigitalCard)
    val removeBackgroundView: View by FragmentLazyView<View>(this, R.id.cvRemoveBackground)
    val videoEditorView: View by FragmentLazyView<View>(this, R.id.cvVideoEditor)
    val convertFilesView: View by FragmentLazyView<View>(this, R.id.cvConvertFiles)
    val splitPdfView: View by FragmentLazyView<View>(this, R.id.cvSplitPdf)
    val mergePdfView: View by FragmentLazyView<View>(this, R.id.cvMergePdf)
    /**
     * Receives extra bottom padding and window insets at the end of onViewCreated2.
     */
    override val contentView: View by FragmentLazyView<View>(this, R.id.llContent)
    /**
     * Buttons for other apps; each one is either hidden or set to open its app by setAppAction.
     */
    private val pdfEditorButton: TextView by FragmentLazyView<TextView>(this, R.id.bGetPdfEditor)
    private val communicatorAiButton: TextView by FragmentLazyView<TextView>(this, R.id.bGetCommunicatorAi)
    private val bookCoverButton: TextView by FragmentLazyView<TextView>(this, R.id.bGetBookCover)

    /**
     * These override properties declared by PdfEditingEntryPoint; this class gives them only their
     * starting values.
     */
    override var awaitingPermissionResult: Boolean = false
    override var requestingPdfForEditing = false
    var pdfImportPending = false
    override var format: ConvertToPdfService.Format? = null
    override var pendingViewId: Int? = null

    /**
     * Lets the PdfEditingEntryPoint logic act on this fragment as a ScreenFragment.
     */
    override val fragment: ScreenFragment
        get() = this

    val isTourStep: Boolean
        get() = false

    val finishOnImport: Boolean
        get() = false

    /** Whether the last file request offered every supported format rather than PDFs only. */
    private var allSupportedFormats = false

    /**
     * Always false, so this screen does not declare itself PDF-only to the entry-point logic.
     */
    override val isPdfOnly: Boolean
        get() = false

    /**
     * Reports "home" as the origin of PDF requests started here.
     */
    override val via: String
        get() = screenName

    override fun setAllSupportedFormats(value: Boolean) {
        allSupportedFormats = value
    }

    override val folderId: Long?
        get() = null

    override val layoutRes: Int
        get() = R.layout.fragment_home_tools

    /**
     * Hides the button when this already is the given app, otherwise opens the app on click
     * and labels the button by whether the app is installed.
     */
    suspend fun TextView.setAppAction(app: App, sameApp: Boolean) {
        // When sameApp is true, the button is hidden and gets no listener; it is neither
        // relabelled nor made clickable.
        if (sameApp) {
            isVisible = false
        } else {
            setOnClickListener { onAppClick(app) }
            setTextRes(if (App.isInstalled(app.packageName, context)) R.string.open else R.string.get)
        }
    }

    /**
     * If PDF import is enabled, this requests a PDF for editing through the PdfEditingEntryPoint
     * implementation; otherwise it schedules a command to show the import options.
     */
    private fun onPdfEditorClick() {
        Analytics.logEvent("Tool click", mapOf("item" to "pdf_editor"))

        if (isPdfImportEnabled())
            this@HomeTools.requestPdf(forEditing = true)
        else
            "cmdShowPdfImportOptions".scheduleTask()
    }

    /**
     * Logs the click first, so the event is recorded even when toolbarActivity is null and no
     * picker opens. The picker is started in the REMOVE_BACKGROUND flow with a hint shown.
     */
    private fun onRemoveBackgroundClick() {
        Analytics.logEvent("Tool click", mapOf("item" to "remove_background"))
        toolbarActivity?.let { context ->
            context.startActivity(
                createActivityIntent(
                    context,
                    PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to MediaPickingFlow.REMOVE_BACKGROUND.name,
                    "argShowHint" to true
                )
            )
        }
    }

    /**
     * The dialog gets this fragment's hashCode as its id. onEventMainThread accepts
     * "cmdExecuteAction" only when event.index equals that same hash. For example, a hash of 12345
     * gives id 12345L, and only events with index 12345 are handled.
     */
    private fun onVideoEditorClick() {
        Analytics.logEvent("Tool click", mapOf("item" to "video_editor"))
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
            fragment.withId(hashCode().toLong())
            activity.showDialog(fragment)
        }
    }

    /**
     * Split and merge open the same convert screen and differ only in the argAction name. The
     * screen is added to the back stack, so Back returns here.
     */
    private fun onSplitPdfClick() {
        Analytics.logEvent("Tool click", mapOf("item" to "split_pdf"))
        toolbarActivity?.let { activity ->
            val fragment = DrawerItem.CONVERT.screen.create()
            fragment.putArguments("argCreateFlow" to true, "argAction" to PdfConvertService.Action.SPLIT_PDF.name)
            activity.showScreen(fragment, R.id.container, addToBackStack = true)
        }
    }

    private fun onMergePdfClick() {
        Analytics.logEvent("Tool click", mapOf("item" to "merge_pdf"))
        toolbarActivity?.let { activity ->
            val fragment = DrawerItem.CONVERT.screen.create()
            fragment.putArguments("argCreateFlow" to true, "argAction" to PdfConvertService.Action.MERGE_PDF.name)
            activity.showScreen(fragment, R.id.container, addToBackStack = true)
        }
    }

    /**
     * Posts the drawer event before launching the editor for the chosen project.
     */
    private fun onVideoProjectSelected(project: VideoProject) {
        postDrawerEvent()
        startVideoEditor(project)
    }

    /**
     * Logs the app's analytics name, then opens it with "home screen" as the origin; if no
     * activity is attached, nothing opens.
     */
    private fun onAppClick(app: App) {
        Analytics.logEvent("App click", mapOf("item" to app.analyticsItemName))
        activity?.openApp(app, origin = "home screen")
    }

    /**
     * Hides the section title and both see-all buttons unconditionally, then applies the same
     * pattern to each card: attach a click listener when its feature check passes, otherwise hide
     * it.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        showBadgeIfNeeded()

        requireView().findViewById<View>(R.id.tvSectionTitle).isVisible = false
        requireView().findViewById<View>(R.id.bSeeAll).isVisible = false
        requireView().findViewById<View>(R.id.bAppsSeeAll).isVisible = false

        editPdfView.apply {
            if (isPdfEditorEnabled()) {
                setOnClickListener { onPdfEditorClick() }
            } else {
                isVisible = false
            }
        }

        digitalCardView.apply {
            if (isDigitalCardFlowEnabled()) {
                setOnClickListener { onDigitalCardClick() }
            } else {
                isVisible = false
            }
        }

        removeBackgroundView.apply {
            if (isRemoveBackgroundEnabled()) {
                setOnClickListener { onRemoveBackgroundClick() }
            } else {
                isVisible = false
            }
        }

        videoEditorView.apply {
            if (isVideoEditorEnabled()) {
                setOnClickListener { onVideoEditorClick() }
            } else {
                isVisible = false
            }
        }

        // A single flag controls the convert, split and merge cards, so these three are always
        // shown or hidden together.
        if (isConvertToolsEnabled()) {
            convertFilesView.setOnClickListener { onConvertFilesClick() }
            splitPdfView.setOnClickListener { onSplitPdfClick() }
            mergePdfView.setOnClickListener { onMergePdfClick() }
        } else {
            convertFilesView.isVisible = false
            splitPdfView.isVisible = false
            mergePdfView.isVisible = false
        }

        // The app buttons are set up only when neither the apps nor all tools are hidden.
        // setAppAction is a suspend function, so the calls run in a coroutine on the lifecycle
        // scope. The PDF editor button hides when this already is the PDF editor app, and the book
        // cover button hides when the micro app is WATT. The communicator button is never hidden
        // here.
        if (!isAppsHidden && !isAllToolsHidden) {
            lifecycleScope.launchOnScope {
                pdfEditorButton.setAppAction(App.PDF_EDITOR, isPdfEditorSameApp())
                communicatorAiButton.setAppAction(App.COMMUNICATOR_AI, false)
                bookCoverButton.setAppAction(App.WATT, getMicroApp() == MicroApp.WATT)
            }
        } else {
            requireView().findViewById<View>(R.id.rlOtherApps).hideSection()
        }

        // Space is added for the bottom navigation only inside a DrawerActivity. The height is
        // added to the existing padding rather than replacing it.
        if (activity is DrawerActivity)
            contentView.setPaddingBottom(contentView.paddingBottom + dimenToPixels(R.dimen.bottom_navigation_height))

        contentView.applyWindowInsets()
    }

    /**
     * Both supertypes define onCreate, so each must be called explicitly; ScreenFragment's runs
     * first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super<ScreenFragment>.onCreate(savedInstanceState)
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)
    }

    /**
     * The entry-point handler sees every event first, before the screen-specific handling below.
     */
    override fun onEventMainThread(event: BusEvent) {
        super<PdfEditingEntryPoint>.onEventMainThread(event)

        // Events meant for this screen carry its hash code
        when (event.command) {
            "cmdExecuteAction" -> {
                if (event.index == hashCode()) {
                    // Data that is not a VideoPart.Type falls through to the empty else branch and
                    // is ignored.
                    when (event.data as? VideoPart.Type) {
                        VideoPart.Type.IMAGE -> {
                            activity?.let {
                                // The picker receives this fragment's hash as "item". The result
                                // is expected to come back as "cmdMediaSelected" with that hash in
                                // event.text.
                                createActivityIntent(
                                    it,
                                    PhotoPickerActivity::class.java,
                                    "argMediaPickingFlow" to MediaPickingFlow.IMAGE_FOR_VIDEO.name,
                                    "argOfferSeparateGifOption" to true,
                                    "item" to hashCode().toString()
                                )
                            }?.let { startActivity(it) }
                        }
                        VideoPart.Type.VIDEO -> {
                            activity?.let {
                                createActivityIntent(
                                    it,
                                    VideoPickerActivity::class.java,
                                    "argMediaPickingFlow" to MediaPickingFlow.VIDEO.name,
                                    "argDisableOnlineOptions" to true,
                                    "argOfferSeparateGifOption" to true,
                                    "item" to hashCode().toString()
                                )
                            }?.let { startActivity(it) }
                        }
                        VideoPart.Type.BLANK -> {
                            // If no activity is attached, the return leaves the whole handler.
                            // Otherwise the callback receives the blank project and starts the
                            // editor.
                            VideoProject.createBlank(
                                activity ?: return
                            ) {
                                onVideoProjectSelected(it)
                            }
                        }
                        else -> {}
                    }
                }
            }
            "cmdMediaSelected" -> {
                // Clearing event.text means the rescheduled event no longer matches this screen's
                // hash. For example, text "12345" becomes null, and on redelivery the null does
                // not equal "12345", so this branch does not run again. The same event is then
                // scheduled again after 1000 ms.
                if ((event.pickingFlow === MediaPickingFlow.VIDEO || event.pickingFlow === MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    event.text = null
                    postDrawerEvent()
                    event.schedule(1000L)
                }
            }
            "cmdBrandKitElementSelected" -> {
                // A brand kit element is handled only if its LibraryAsset converts to media with a
                // non-null url; otherwise the event is left untouched.
                if ((event.pickingFlow === MediaPickingFlow.VIDEO || event.pickingFlow === MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    if ((event.data as? LibraryAsset)?.toMedia()?.url != null) {
                        event.text = null
                        postDrawerEvent()
                        event.schedule(1000L)
                    }
                }
            }
        }
    }

    /**
     * Both supertypes receive the permission result; ScreenFragment's version runs first.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<ScreenFragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ScreenFragment>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
    }

    /**
     * The title is set after both resume handlers have run. It is built from s_tools with the
     * support company's name inserted.
     */
    override fun onResume() {
        super<ScreenFragment>.onResume()
        super<PdfEditingEntryPoint>.onResume()

        activity?.title = getStringWithArgs(R.string.s_tools, SupportContact.company())
    }

    /**
     * Posts DrawerItem.busEvent() on the default EventBus before the video editor is started.
     */
    fun postDrawerEvent() {
        EventBus.getDefault().post(DrawerItem.busEvent())
    }

    /**
     * If createFragmentIntent returns null, nothing is launched. Otherwise the optional modify
     * callback can change the intent before the editor starts with request code 9100.
     */
    private fun startVideoEditor(
        project: VideoProject,
        modify: ((Intent) -> Unit)? = null
    ) {
        createFragmentIntent("argProjectId" to project.id)?.let { intent ->
            modify?.invoke(intent)

            startActivityForResult(intent, 9100)
        }
    }
}
