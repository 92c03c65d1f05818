package com.dorderio.app.activity.main

import android.app.Dialog
import android.app.AlertDialog
import android.os.Looper
import androidx.fragment.app.DialogFragment
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.loadBitmap
import com.dorderio.core.util.fileToUri
import com.dorderio.core.base.tempDir
import com.dorderio.app.utilities.saveBitmap
import com.dorderio.app.utilities.CropImageActivity
import com.canhub.cropper.CropImageView
import com.dorderio.app.utilities.mimeTypeForExtension
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.utilities.canUseAi
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.offerUpgrade
import com.dorderio.app.model.BrandKitVideo
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Language
import com.dorderio.app.AppConfig
import com.dorderio.app.DialogScreen
import app.editor.state.EditorEventsViewModel
import app.ui.ItemPopupMenu
import com.dorderio.app.model.ElementType
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.model.Media
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Licenseable
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.UsedFont
import com.dorderio.app.utilities.weightOf
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.getIntegerRes
import com.dorderio.core.util.inflateView
import com.dorderio.app.utilities.editor.bindFloatPicker
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.Format
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.silentSignIn
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.ui.compose.editor.buildTopBarActions
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.editor.EditorBridge
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectExtra
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.info
import com.dorderio.core.util.encodeUtf8Base64
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.asUri
import com.dorderio.app.Screen
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToast
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toObjectOrNull
import com.dorderio.core.util.warn
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * The design editor: hosts the shared editor WebView of [EditorWebViewer] for one project page,
 * talks to the web editor through the AppBridge calls and the "Android" JavaScript interface, and
 * offers the top and bottom bar actions of [EditorActivity]; of the top bar's, Save and Done run what Download and Share
 * run (EditorTopBarsContent), so it offers the latter only, and Download and Print are in its More menu ([openMore]), so
 * that the end group (Share, More) keeps clear of Undo and Redo on a narrow screen.
 *
 * Started with "argProject" (the project JSON) or "argProjectId", and optionally
 * "argEditorCurrentPage" (1-based), "argOnEditorLoadedJsStringToRun", "argOnPageChangedJsStringToRun", "argPreviewUrl",
 * "argRestrictedTemplate", "argPrintPages", "argFolderId" and "cmdShowAnimation".
 */
@AndroidEntryPoint
class DesignEditorActivity : Hilt_DesignEditorActivity(EditorTopBarActionType.values().filter { it !in listOf(EditorTopBarActionType.SAVE, EditorTopBarActionType.DONE, EditorTopBarActionType.DOWNLOAD, EditorTopBarActionType.PRINT) }.toTypedArray()), EditorBridge {

    /** What runs once the project is saved. The first four names match [com.dorderio.app.model.ExportFlow]. */
    enum class ActionOnSave {
        SHARE, DOWNLOAD, CONVERT, PRINT, ORDER_PRINT, CHECK_PROOF, CHECK_PROOF_FINAL, SCHEDULE, PAGES, RESIZE, VIEW, REOPEN, DEFER_EVENT
    }

    /** What selected elements are aligned to, in the order of the alignment spinner. */
    enum class AlignRelativeTo { PAGE, SELECTION, MARGINS }

    enum class Alignment(val jsName: String) {
        LEFT("left"), CENTER("center"), RIGHT("right"), TOP("top"), MIDDLE("middle"), BOTTOM("bottom")
    }

    /** Busy state of the WebView, read before drawing it into a bitmap. */
    class WebViewState {
        @Volatile
        var isBusy = false
    }

    /**
     * One export requested from the web editor. Its string form is unique, and names its
     * notification.
     */
    inner class PendingExport(
        val format: Format,
        val pageIndex: Int,
        val shareToPackage: String? = null,
        val shareToComponent: String? = null
    ) {
        private val key = UUID.randomUUID().toString()

        fun onFailed(project: Project, nameWithExtension: String) {
            pendingExports.remove(this)
            hideProgress()
            showToast(getStringWithArgs(R.string.failed_to_download_s, nameWithExtension))
            warn("Export of ${format.key} failed for project ${project.id}")
        }

        override fun toString() = "export_${format.key}_${pageIndex}_$key"
    }

    companion object {
        private const val requestColor = 9104

        /** How deep groups of layers are opened to list their children. */
        private const val maxLayerRecursion = 4

        /** Ids of base64 images being uploaded from the editor. */
        fun uploadingImageIds(activity: DesignEditorActivity): MutableSet<String> = activity.uploadingImageIds

        fun currentVersion(activity: DesignEditorActivity): Int = activity.currentVersion

        /** Stores a project fetched again from the server. */
        fun updateProject(activity: DesignEditorActivity, project: Project?) {
            if (project != null)
                activity.project = project
        }

        /** Leaves the editor in a state where a stored version can replace the page. */
        fun prepareForRestore(activity: DesignEditorActivity) {
            activity.restoringState = true
            activity.hideProgress()
        }

        /** Forgets the locally stored changes of [page]; with [reload] the page is loaded again. */
        fun discardPageChanges(activity: DesignEditorActivity, page: ProjectPage, reload: Boolean) {
            activity.latestVersionStored = 0
            activity.restorePromptedPageIds.remove(page.pageId)
            if (reload)
                activity.reloadEditor(force = true)
        }

        /**
         * Size and position of an image of [mediaSize] placed on the page: it is scaled down to
         * fit [scaleFactor] of the page and centred.
         */
        fun calculateImageSizes(activity: DesignEditorActivity, mediaSize: Size, size: Size, scaleFactor: Float): Pair<JSONObject, JSONObject> {
            val maxWidth = size.width * scaleFactor
            val maxHeight = size.height * scaleFactor
            val scale = min(1f, min(maxWidth / mediaSize.width, maxHeight / mediaSize.height))
            val width = mediaSize.width * scale
            val height = mediaSize.height * scale
            val joSize = JSONObject().put("width", width.toDouble()).put("height", height.toDouble())
            val joPosition = JSONObject()
                .put("x", ((size.width - width) / 2f).toDouble())
                .put("y", ((size.height - height) / 2f).toDouble())
            info("Image of ${mediaSize.width}x${mediaSize.height} placed at $joPosition with $joSize")
            return joSize to joPosition
        }

        /**
         * Lists [elements] as layers; groups are opened up to [maxLayerRecursion] levels, fetching
         * each child from the editor. [callback] gets the layers once every fetch has settled.
         */
        suspend fun processLayers(
            holder: WeakRefHolder<DesignEditorActivity>,
            elements: List<EditorElement>,
            inSelection: Boolean,
            restrictions: JSONObject,
            parent: EditorElement?,
            recursionLevel: Int,
            callback: (List<EditorElement>) -> Unit
        ) {
            val layers = mutableListOf<EditorElement>()
            // Group children are listed right after their group; those without details yet are
            // fetched from the editor.
            for (element in elements) {
                layers.add(element)
                if (recursionLevel < maxLayerRecursion)
                    element.subElements?.let { layers.addAll(it) }
            }
            val placeholders = layers.filter { !it.containsDetails }

            if (placeholders.isEmpty()) {
                callback(layers)
                return
            }

            val waiting = arrayOf(placeholders.size)
            val logPrefix = "[${parent?.id ?: "page"}:$recursionLevel]"
            for (child in placeholders) {
                val activity = holder.weakRef.get() ?: return
                PrepareLayersLambda(child.id, waiting, logPrefix, recursionLevel, layers, inSelection, callback, holder, restrictions, child)(activity)
            }
        }

        /** A layer has its details; its own children are listed before the count settles. */
        suspend fun continueLayerDetails(
            holder: WeakRefHolder<DesignEditorActivity>,
            logPrefix: String,
            id: String,
            inSelection: Boolean,
            restrictions: JSONObject,
            recursionLevel: Int,
            waiting: Array<Int>,
            layers: MutableList<EditorElement>,
            callback: (List<EditorElement>) -> Unit,
            layer: EditorElement
        ) {
            if (!layer.subElements.isNullOrEmpty() && recursionLevel + 1 < maxLayerRecursion) {
                processLayers(holder, listOf(layer), inSelection, restrictions, layer, recursionLevel + 1) { nested ->
                    val index = layers.indexOf(layer)
                    if (index >= 0)
                        layers.addAll(index + 1, nested.drop(1))
                    settleLayer(waiting, layers, callback)
                }
            } else
                settleLayer(waiting, layers, callback)
        }

        /** A layer could not be fetched; it stays as a placeholder and the count settles. */
        fun retryPrepareLayers(waiting: Array<Int>, logPrefix: String, recursionLevel: Int, layers: MutableList<EditorElement>, inSelection: Boolean, callback: (List<EditorElement>) -> Unit) {
            warn("$logPrefix prepareLayers gave up on a layer at level $recursionLevel${if (inSelection) " in selection" else ""}")
            settleLayer(waiting, layers, callback)
        }

        private fun settleLayer(waiting: Array<Int>, layers: MutableList<EditorElement>, callback: (List<EditorElement>) -> Unit) {
            val left = synchronized(waiting) { --waiting[0] }
            if (left == 0)
                callback(layers)
        }
    }

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var userRepository: UserRepository

    override val layoutResId: Int
        get() = R.layout.activity_design_editor

    override val screenName: String?
        get() = "editor"

    override val editorViewModel: EditorViewModel by viewModels()

    val qrViewModel: QrViewModel by viewModels()

    val aiWriteViewModel: AiWriteViewModel by viewModels()

    /** Where the language picker sends the language picked. */
    val editorEventsViewModel: EditorEventsViewModel by viewModels()

    // region Project and page
    var project: Project? = null

    val currentProject: Project?
        get() = project

    fun currentProject(): Project? = project

    val projectId: String?
        get() = project?.id ?: intent?.getStringExtra("argProjectId")

    val editorProjectId: String?
        get() = projectId

    /** Key the project is cached under. */
    val projectCacheKey: String?
        get() = project?.cacheKey

    /** Serialized project as last loaded, compared to see whether it changed. */
    var projectContent: String? = null

    /** The project as the editor has loaded it, null before the first load. */
    var loadedProject: Project? = null

    /** The page shown, counted from 1. */
    var currentPage = 1

    val currentPageNumber: Int
        get() = currentPage

    val pageNumber: Int
        get() = currentPage

    /** The page shown, counted from 0; -1 until the editor has loaded. */
    val pageIndex: Int
        get() = if (isEditorLoaded) currentPage - 1 else -1

    /** Index of the page in the project's pages. */
    val pageId: Int
        get() = currentPage - 1

    var restrictedTemplate: RestrictedTemplate? = null

    /** Restrictions of the design, as the editor reported them. */
    var restrictions: JSONObject? = null

    /** Restrictions by element type. */
    val elementRestrictions = JSONObject()

    /** The permissions JSON handed to layers. */
    val editorJson: JSONObject
        get() = restrictions ?: JSONObject()

    val previewUrl: String?
        get() = intent?.getStringExtra("argPreviewUrl")

    fun previewUrl(): String? = previewUrl

    /** Pages picked for a print order, counted from 0. */
    var printPages: IntArray? = null

    var printOrderProject: Project? = null

    var finalProofPending = false

    var pendingPage: ProjectPage? = null

    val pendingPages = LinkedList<ProjectPage>()

    /** Prefix of item keys for dialogs started here. */
    val itemKeyPrefix = "editor_"
    // endregion

    // region Editor state
    var isEditorLoaded = false
        private set

    val editorLoaded: Boolean
        get() = isEditorLoaded

    val editorReady: Boolean
        get() = isEditorLoaded && editorWebView() != null

    /** Whether the preview image shows while the editor loads. */
    var previewReady = false

    var awaitingEditorLoad = false

    var ignoreEditorLoadFailure = false

    private val loaded = CompletableDeferred<Unit>()

    var paused = false
        private set

    var closing = false
        private set

    var refreshOnResume = false

    var needsRefresh = false

    var isRefreshingProject = false

    var restoringState = false

    /** Page saves the editor reports that are not to refresh the project. */
    var pageUpdatesToSkip = 0

    var currentVersion = 0

    var latestVersionStored = 0

    var savedVersion = -1

    val restorePromptedPageIds: MutableSet<Long> = mutableSetOf()

    var webView: WebView? = null
        private set

    val webViewLock = Mutex()

    val webViewState = WebViewState()

    private val eventListener = EditorEventListener()

    /** Elements of the current page, as the editor last reported them. */
    override var editorElements: List<EditorElement> = emptyList()

    val currentElements: List<EditorElement>
        get() = editorElements

    /** Elements kept while the editor reloads, applied again afterwards. */
    var pendingElements: List<EditorElement> = emptyList()

    var pendingSelection: List<EditorElement> = emptyList()

    var deferredEvent: BusEvent? = null

    var layers: List<EditorElement> = emptyList()
        private set

    val pendingImageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val uploadingImageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val pendingBase64UploadIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val pendingUploads: MutableSet<String?> = ConcurrentHashMap.newKeySet<String?>()

    val activeUploadIds: MutableSet<String?> = ConcurrentHashMap.newKeySet<String?>()

    var replacingSvg = false

    /** Licences of paid elements, by element id. */
    val elementLicenses: MutableMap<String, Media> = mutableMapOf()

    /** The next export goes on without asking for the licences (the licence screen's Download watermarked draft). */
    var proceedUnlicensed = false

    val pendingExports = LinkedList<PendingExport>()

    var notificationBuilder: NotificationCompat.Builder? = null

    /** Id and URI of the last canvas preview stored. */
    var canvasPreview: Pair<String, String>? = null

    var actionOnSave: ActionOnSave? = null

    var resavePending = false

    var savingDialog: Dialog? = null

    val savingErrorLog = StringBuilder()

    var saveRetryCount = 0

    var contactBlocked = false

    val isSupportBlocked: Boolean
        get() = contactBlocked

    var needsSilentSignIn = false

    var isCartEmpty = true

    var lastNetworkStatus = ""

    var lastSavedNetworkStatus = ""

    var connectionRestoredSnackbar: WeakReference<Snackbar>? = null

    private var networkCallback: NetworkCallback? = null
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.projectExtra
        projectContent = project?.content()
        currentPage = intent.getIntExtra("argEditorCurrentPage", 1).coerceAtLeast(1)
        printPages = intent.getIntArrayExtra("argPrintPages")
        restrictedTemplate = intent.getStringExtra("argRestrictedTemplate")?.toObjectOrNull<RestrictedTemplate>()
        intent.getStringExtra("argRestrictions")?.let { restrictions = JSONObject(it) }

        super.onCreate(savedInstanceState)

        if (project == null && intent.getStringExtra("argProjectId") == null) {
            warn("Editor opened without a project")
            showToastRes(R.string.the_selected_file_seems_to_be_missing)
            finish()
            return
        }

        setEditorLoading(true)
        registerEditorEvents()
        // Preparing a new editor WebView clears the project cookies, so the project is set once it is prepared.
        lifecycleScope.launch {
            EditorWebViewer.prepareSuspending(this@DesignEditorActivity)
            EditorWebViewer.loadProject(this@DesignEditorActivity, projectId, project, currentPage, previewUrl)
        }

        networkCallback = NetworkCallback(this)
        lifecycleScope.launch { aiWriteViewModel.states.collect(AiWriteStateCollector(this@DesignEditorActivity)) }
        lifecycleScope.launch { editorViewModel.events.collect(::onElementActionState) }
        lifecycleScope.launch { editorEventsViewModel.messages.collect(TranslationCollector(this@DesignEditorActivity)) }
        Analytics.logSimpleEvent("Editor Opened")
    }

    /** An editor brought back to the front (SINGLE_TOP) runs the scripts of the new intent, once it has loaded. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.projectExtra?.let { project = it }
        currentPage = intent.getIntExtra("argEditorCurrentPage", currentPage).coerceAtLeast(1)
        if (isEditorLoaded) runIntentScripts()
    }

    /** The script the intent asks to run once loaded, then the one waiting for the page move (EDITOR_CHANGE_TEMPLATE). */
    private fun runIntentScripts() {
        intent?.getStringExtra("argOnEditorLoadedJsStringToRun")?.let { executeJs(it) }
        intent?.getStringExtra("argOnPageChangedJsStringToRun")?.let { executeJs(it) }
    }

    override fun onResume() {
        super.onResume()
        paused = false
        webView?.onResume()
        if (refreshOnResume) {
            refreshOnResume = false
            refreshProject(false) {}
        }
    }

    override fun onPause() {
        paused = true
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        closing = true
        networkCallback?.let {
            (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(it)
        }
        if (EditorWebViewer.editorListener == this)
            EditorWebViewer.editorListener = null
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        webView = null
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { manager ->
            manager.cancel(hashCode())
            pendingExports.forEach { manager.cancel(it.toString().hashCode()) }
        }
        super.onDestroy()
    }

    override fun finish() {
        closing = true
        super.finish()
    }

    // region EditorBridge
    override fun attachWebView(webView: WebView?) {
        runOnUiThread {
            if (webView == null || isFinishing) {
                if (webView == null) onEditorLoadError(null, "No editor view", -1)
                return@runOnUiThread
            }
            (webView.parent as? ViewGroup)?.removeView(webView)
            findViewById<FrameLayout>(R.id.flEditorContainer)?.addView(webView, 0,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            webView.webViewClient = EditorWebViewClient(this, EditorWebViewer.buildEditorUrl())
            this.webView = webView
            awaitingEditorLoad = true
        }
    }

    override suspend fun waitUntilLoaded() = loaded.await()

    override fun receiveJson(jsonString: String) {
        try {
            eventListener.handleJsonMessage(jsonString)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
        }
    }

    override fun saveDataUrl(name: String, dataUrl: String) {
        val export = pendingExports.poll() ?: PendingExport(formatForName(name), currentPage - 1)
        val project = project ?: return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val nameWithoutExtension = name.substringBeforeLast('.')
        val mimeType = dataUrl.substringAfter("data:", "").substringBefore(';').ifEmpty { export.format.mimeType }
        lifecycleScope.launch {
            manager.fileDownloadWork(
                this@DesignEditorActivity, export.shareToPackage, export.format, nameWithoutExtension, mimeType, name,
                export.toString().hashCode(), dataUrl, project, export.shareToComponent, export
            )
        }
    }

    private fun formatForName(name: String) =
        Format.values().firstOrNull { name.endsWith(".${it.key}", ignoreCase = true) } ?: Format.JPG
    // endregion

    // region Editor events
    private fun registerEditorEvents() {
        eventListener.registerListener("loaded") { _, _, _, _, _ -> onEditorLoaded() }
        eventListener.registerListener("saving.error") { _, _, jo, ja, s ->
            lifecycleScope.launch { handleSavingError(jo, ja, s, false) }
        }
        eventListener.registerListener("saved") { _, _, jo, _, _ ->
            savedVersion = jo?.optInt("version", savedVersion + 1) ?: (savedVersion + 1)
            // The save reports the page's elements, which the element actions and layers read.
            jo?.let { rsources.resolveSavedElements(it, lifecycleScope) }
            setSaving(false)
            actionOnSave?.let { performActionOnSave(it) }
        }
        // The network status when the editor sets up, which a later saving error compares with
        lifecycleScope.launch { setUpEditorEventListeners15(this@DesignEditorActivity) }
        eventListener.registerListener("selection") { _, _, jo, ja, _ ->
            selectedElementIds.clear()
            val ids = ja ?: jo?.optJSONArray("ids")
            if (ids != null) for (i in 0 until ids.length()) selectedElementIds.add(ids.optString(i))
            findViewById<View>(R.id.flPicker).visibility = View.GONE
            lifecycleScope.launch { applyElementActions(this@DesignEditorActivity, elementActions(true, selectedElements())) }
        }
        eventListener.registerListener("load.failed") { _, _, jo, _, _ ->
            lifecycleScope.launch { reportEditorLoadFailure(jo) }
        }
        // What the page's history can undo and redo, shown by the top bar's and the layers panel's Undo and Redo
        eventListener.registerListener("history.changed") { _, _, jo, _, _ ->
            val canUndo = jo?.optBoolean("undo") == true
            val canRedo = jo?.optBoolean("redo") == true
            setTopBarActionEnabled(EditorTopBarActionType.UNDO, canUndo)
            setTopBarActionEnabled(EditorTopBarActionType.REDO, canRedo)
            BusEvent(AppConfig.CMD_UPDATE_UNDO_REDO, data = canUndo, extra = canRedo).post()
        }
    }

    private fun onEditorLoaded() {
        if (isEditorLoaded) return
        isEditorLoaded = true
        awaitingEditorLoad = false
        loadedProject = project
        setEditorLoading(false)
        loaded.complete(Unit)
        runIntentScripts()
        if (intent?.getBooleanExtra("cmdShowAnimation", false) == true) showAnimations()
        updateBottomBar(true, project?.pages?.size ?: 1)
        // Opened to order prints of these pages, the editor saves the design and goes on to the order screen.
        if (printPages != null) {
            printOrderProject = project
            performActionOnSave(ActionOnSave.ORDER_PRINT)
        }
        // The design's restrictions as the editor reports them; the buttons follow them.
        webView?.permissionsGetDefaults {
            restrictions = it
            lifecycleScope.launch { RestrictionsVisibilityUpdater(this@DesignEditorActivity).call() }
        }
    }

    /** Applies the result of an AI request on an element to the editor; a refusal is told as AI write's is. */
    private suspend fun onElementActionState(state: ElementActionContract.ElementActionState) {
        when (state) {
            is ElementActionContract.ElementActionState.Loading -> {
                if (state.isLoading) selectedElementIds.add(state.elementId) else selectedElementIds.remove(state.elementId)
                setEditorLoading(state.isLoading)
            }
            is ElementActionContract.ElementActionState.UpdateText -> onElementTextUpdated(state.text, state.elementId)
            is ElementActionContract.ElementActionState.Error ->
                AiWriteStateCollector<AiWriteViewModel.State>(this).emit(AiWriteViewModel.State.RequestFailed(state.code, state.actionType))
        }
    }

    override fun onElementTextUpdated(newText: String, elementId: String) {
        super.onElementTextUpdated(newText, elementId)
        setOnElement(elementId, JSONObject().put("text", newText))
    }

    /** Called by the web view client when a page of the editor failed to load. */
    fun onEditorLoadError(failingUrl: String?, description: CharSequence?, errorCode: Int) {
        warn("Editor failed to load $failingUrl: $description ($errorCode)")
        if (!isEditorLoaded && !ignoreEditorLoadFailure)
            lifecycleScope.launch {
                reportEditorLoadFailure(JSONObject().put("message", "$description ($errorCode)").put("url", failingUrl))
            }
    }

    /** Called for every request the editor makes before it has loaded. */
    fun onEditorRequest(url: String?) {
        if (url != null)
            info("Editor loading $url")
    }

    /** Answers requests from the editor with the response cached for [url], if any. */
    fun cachedResponse(url: String): WebResourceResponse? {
        val cached = responseCache[url] ?: return null
        return WebResourceResponse("application/json", "utf-8", 200, "OK", jsonResponseHeaders(), ByteArrayInputStream(cached.toByteArray()))
    }

    private val responseCache: MutableMap<String, String> = ConcurrentHashMap()

    fun jsonResponseHeaders(): Map<String, String> = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Content-Type" to "application/json"
    )

    /** Links the editor opens: its own pages stay in the view, all others open outside. */
    fun handleUrlLoading(url: String?, initialUrl: String): Boolean {
        if (url == null || url.startsWith(initialUrl.substringBefore('?')))
            return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(5, e)
        }
        return true
    }
    // endregion

    // region Web view
    fun editorWebView(): WebView? = webView

    fun currentWebView(): WebView? = webView

    /** Runs [js] in the editor; returns the error when it could not be started. */
    fun executeJs(js: String): Throwable? = webView?.runJs(js)

    fun WebView.executeJs(js: String): Throwable? = runJs(js)

    fun WebView.callJs(target: String, command: String, param: String): Throwable? =
        runJs("$bridgeName.$target.$callMethod('$command', $param)")

    fun reloadEditor(force: Boolean = false) {
        if (force || !isEditorLoaded) {
            isEditorLoaded = false
            setEditorLoading(true)
            EditorWebViewer.reload(this, webView)
        }
    }

    fun refreshEditor() {
        executeJs("$bridgeName.project.$callMethod('refresh_page_info')")
    }

    fun refreshCanvas() = refreshEditor()

    /** Loads the current page into the editor again. */
    fun loadDesign() {
        executeJs("$bridgeName.editor.$callMethod('page', $currentPage)")
    }

    fun setEditorLoading(loading: Boolean) {
        setMainProgressVisibility(if (loading) View.VISIBLE else View.GONE)
    }

    fun setEditorBusy(busy: Boolean) {
        webViewState.isBusy = busy
    }

    fun showLoading() = setEditorLoading(true)

    fun setSaving(saving: Boolean) {
        topBarActions.value.firstOrNull { it.type == EditorTopBarActionType.SAVE }?.let {
            setTopBarActionEnabled(EditorTopBarActionType.SAVE, !saving)
        }
    }

    fun setBackgroundRemoverShown(shown: Boolean) {
        findViewById<View>(R.id.editorBottomBar)?.visibility = if (shown) View.GONE else View.VISIBLE
    }

    fun updateToolbar(visible: Boolean) {
        findViewById<View>(R.id.editorTopBar)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun refreshOptionsMenu() = invalidateOptionsMenu()
    // endregion

    // region Project
    /** Fetches the project again and stores it, then runs [andDo]. */
    fun refreshProject(showedProgress: Boolean, andDo: () -> Unit) {
        if (isRefreshingProject) return
        isRefreshingProject = true
        lifecycleScope.launch {
            val fetched = try {
                projectId?.let { repository.api.fetchProject(it) }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(5, e)
                null
            }
            refetchProjectCallback(fetched, showedProgress, andDo)
        }
    }

    fun refreshProjectUi() {
        updateBottomBar(isEditorLoaded, project?.pages?.size ?: 1)
        title = project?.title
    }

    fun isStoringLocally(): Boolean = latestVersionStored > 0 || savedVersion < 0

    /** Stores the restrictions of each element type the server returned. */
    fun storeRestrictions(array: JSONArray) {
        for (i in 0 until array.length()) {
            val element = array.optJSONObject(i) ?: continue
            val type = element.optString("element_id")
            val restriction = element.optString("restrictions", "{}")
            try {
                elementRestrictions.put(type, JSONObject(restriction))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(5, e)
            }
        }
    }

    /** The elements of the page that carry a licence, by id. */
    fun licensedElements(): Map<String, EditorElement> =
        editorElements.filter { it.licenseId != null }.associateBy { it.id }

    fun performActionOnSave(action: ActionOnSave, saved: Boolean = false) {
        if (!saved && actionOnSave == null && savedVersion < currentVersion) {
            actionOnSave = action
            scheduleSave("before $action")
            return
        }
        actionOnSave = null
        lifecycleScope.launch { doWithCleanProjectAction(action) }
    }

    /** Asks the editor to save the page. */
    fun scheduleSave(reason: String) {
        info("Saving editor page $reason")
        saveRetryCount++
        setSaving(true)
        executeJs("$bridgeName.editor.$callMethod('save')")
    }

    fun forceExit() {
        closing = true
        finish()
    }
    // endregion

    // region Exports
    /** Asks the editor to render the page of [export]; the file arrives in [saveDataUrl]. */
    fun startExport(export: PendingExport) {
        if (!pendingExports.contains(export)) {
            pendingExports.add(export)
            // One export renders at a time; a later one starts when the one before it is downloaded
            if (pendingExports.peek() !== export) return
        }
        notificationBuilder = NotificationCompat.Builder(this, "2.info")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(project?.title)
            .setOngoing(true)
        // The export in progress shows while the editor renders; the download's own notices replace it (same id)
        lifecycleScope.launch { showPendingNotification(getSystemService(NOTIFICATION_SERVICE) as NotificationManager, export.toString().hashCode(), this@DesignEditorActivity) }
        executeJs("$bridgeName.editor.$callMethod('download', '${export.format.key}', ${export.pageIndex + 1})")
    }

    fun onFileDownloadFinished() {
        hideProgress()
        pendingExports.peek()?.let(::startExport)
    }

    fun startShare(intent: Intent, shareToComponent: String?) {
        startActivity(if (shareToComponent == null) Intent.createChooser(intent, getStringRes(R.string.share)) else intent)
    }

    fun shareToApp(app: App, url: String? = null) {
        val export = PendingExport(Format.JPG, currentPage - 1, app.packageName())
        if (url != null)
            startShare(Intent(Intent.ACTION_SEND).setPackage(app.packageName()).putExtra(Intent.EXTRA_TEXT, url).setType("text/plain"), null)
        else
            startExport(export)
    }
    // endregion

    // region Elements
    fun onElementUpdated(id: String) {
        currentVersion++
        if (id in selectedElementIds)
            updateSelectionState()
    }

    fun onElementsChanged(elements: List<EditorElement>) {
        editorElements = elements
        updateSelectionState()
    }

    fun applyElements(elements: List<EditorElement>) {
        editorElements = elements
    }

    fun applySelection(elements: List<EditorElement>) {
        selectedElementIds.clear()
        elements.mapTo(selectedElementIds) { it.id }
        findViewById<View>(R.id.flPicker).visibility = View.GONE
        updateSelectionState()
    }

    /** Runs the element action [item] tapped in the list: AI write, Translate, background removal, the YouTube video, ... */
    override fun handleElementAction(item: ElementAction) {
        super.handleElementAction(item)
        val element = item.editorElement
        when (item.type) {
            ElementActionType.MakeTextLonger, ElementActionType.MakeTextShorter, ElementActionType.Rewrite, ElementActionType.FixSpelling,
            ElementActionType.FixGrammar, ElementActionType.MakeTextFormal, ElementActionType.MakeTextCatchy, ElementActionType.MakeTextFun ->
                aiWriteViewModel.write(element.text.orEmpty(), item.type, element.id)
            ElementActionType.AiTranslate ->
                showDialog(DialogScreen.LANGUAGE_PICKER.create().addArguments("index" to item.type.ordinal, "item" to translationLanguage))
            ElementActionType.RemoveBackground -> {
                pendingImageIds.add(element.id)
                lifecycleScope.launch { ElementActionImageLoader(item, this@DesignEditorActivity, element.id).call() }
            }
            ElementActionType.ViewVideo -> lifecycleScope.launch { openYouTubeElement(item) }
            // The panels of the sticker editor for the same actions; what is picked there is set on the element (see onEventMainThread)
            ElementActionType.EditText -> openElementPanel(item, Screen.PULL_OUT_TEXT_EDITOR, "text" to element.text, "argElementType" to element.type.ordinal)
            ElementActionType.ReplaceText -> openElementPanel(item, Screen.PULL_OUT_TEXT_PICKER, "argEditorReplaceText" to true)
            ElementActionType.TextColor, ElementActionType.FillColor, ElementActionType.HighlightColor, ElementActionType.StrokeColor ->
                openElementPanel(item, Screen.PULL_OUT_COLOR_PICKER, "item" to (if (item.type == ElementActionType.StrokeColor) element.strokeColor else element.fillColor)
                    ?.let { runCatching { Color.parseColor(it) }.getOrNull() })
            ElementActionType.TextFont -> openElementPanel(item, Screen.PULL_OUT_FONT_PICKER, "argElementType" to element.type.ordinal, "argFontSize" to element.textSettings?.size)
            ElementActionType.ReplaceImage -> openElementPanel(item, Screen.PULL_OUT_PHOTO_PICKER)
            // The sticker editor's cropper, on the photo's picture saved to a file (the crop screen reads files); its crop is set on the photo (see onActivityResult)
            ElementActionType.Crop -> lifecycleScope.launch {
                val (file, picture) = withContext(ioDispatcher) { runCatching { loadBitmap(element.url).get().let { it.saveBitmap("crop.png", tempDir(), 100) to it } }.getOrNull() } ?: return@launch
                cropElementId = element.id
                // Only the crop's area is kept (no cropped picture), in the picture's pixels (its size requested), as the video parts' cropper does
                val builder = CropImageActivity.CropBuilder(file.fileToUri()).setCropTitle(item.title).apply { options.noOutputImage = true }
                    .setRequestedSizeWithOptions(picture.width, picture.height, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                startActivityForResult(builder.createIntentForActivity(this@DesignEditorActivity), 203)
            }
            ElementActionType.ReplaceElement -> openElementPanel(item, Screen.PULL_OUT_ELEMENT_PICKER)
            // The value pickers of the sticker editor, over the actions bar; each value is set on the element (see bindValue)
            ElementActionType.Opacity -> bindValue(showPicker(R.layout.editor_opacity_picker), R.id.sbOpacity, R.id.etOpacity, item, 0, getIntegerRes(R.integer.opacity_max),
                current = 100f * element.opacity) { JSONObject().put(if (element.type == ElementType.background) "image_opacity" else "opacity", it / 100.0) }
            ElementActionType.FontSize -> bindValue(showPicker(R.layout.editor_text_size_picker), R.id.sbTextSize, R.id.etTextSize, item, 1, getIntegerRes(R.integer.text_size_max), 999,
                element.textSettings?.size) { JSONObject().put("font", JSONObject().put("size", it)) }
            ElementActionType.SpacingAll -> showPicker(R.layout.editor_spacing_picker).let { picker ->
                bindValue(picker, R.id.sbLineSpacing, R.id.etLineSpacing, item, -10, getIntegerRes(R.integer.line_spacing_max), 300, element.textSettings?.lineSpacing,
                    ElementActionType.LineSpacing) { JSONObject().put("spacing", JSONObject().put("line", it)) }
                bindValue(picker, R.id.sbLetterSpacing, R.id.etLetterSpacing, item, -5, getIntegerRes(R.integer.letter_spacing_max), 300, element.textSettings?.letterSpacing,
                    ElementActionType.LetterSpacing) { JSONObject().put("spacing", JSONObject().put("letter", it)) }
            }
            ElementActionType.Delete -> webView?.designCall("delete", element.id)
            ElementActionType.Layers, ElementActionType.ManageLayers -> openLayers()
            ElementActionType.Animate -> openAnimation()
            // The direct changes, as the sticker editor makes them, set on the element in the page's own element JSON
            ElementActionType.Bold -> setOnSelected { JSONObject().put("font", JSONObject().put("weight", if (it.textSettings?.font?.isBold == true) 400 else 700)) }
            ElementActionType.Italic -> setOnSelected { JSONObject().put("font", JSONObject().put("style", if (it.textSettings?.font?.isItalic == true) JSONObject.NULL else "italic")) }
            ElementActionType.Underline -> setOnSelected { JSONObject().put("decoration", if (it.textSettings?.underline == true) JSONObject.NULL else "underline") }
            ElementActionType.BulletPoints -> setOnSelected { JSONObject().put("bullet_points", it.textSettings?.bulletPoints != true) }
            in textAnchors -> setOnSelected { JSONObject().put("anchor", textAnchors[item.type]) }
            ElementActionType.FlipHorizontal -> setOnSelected { JSONObject().put("flipped", JSONObject().put("horizontal", !it.flippedHorizontally)) }
            ElementActionType.FlipVertical -> setOnSelected { JSONObject().put("flipped", JSONObject().put("vertical", !it.flippedVertically)) }
            // A turn of 15 degrees a tap, kept in [0, 360)
            ElementActionType.RotateLeft, ElementActionType.RotateRight ->
                setOnSelected { JSONObject().put("rotation", ((it.rotation + if (item.type == ElementActionType.RotateLeft) 345 else 15) % 360).toDouble()) }
            ElementActionType.RotateClear -> setOnSelected { JSONObject().put("rotation", 0) }
            ElementActionType.Lock, ElementActionType.Unlock -> setOnSelected { JSONObject().put("locked", item.type == ElementActionType.Lock) }
            // The page's own commands on the element, named as the config's element features name them (duplicate, send.forward, ...)
            ElementActionType.Duplicate -> webView?.designCall("duplicate", element.id)
            in layerMoves -> webView?.designCall("send", element.id, JSONObject.quote(layerMoves[item.type]))
            // The page order's page actions are run by the page order itself
            ElementActionType.PageAdd, ElementActionType.PageDelete, ElementActionType.PageDuplicate, ElementActionType.PageResize,
            ElementActionType.PageChangeTemplate, ElementActionType.PageAnimation -> BusEvent("cmdElementActionSelected", data = item.type).post()
            else -> {}
        }
    }

    private val textAnchors = mapOf(ElementActionType.TextAlignmentLeft to "start", ElementActionType.TextAlignmentCenter to "middle",
        ElementActionType.TextAlignmentRight to "end", ElementActionType.JustifyLeft to "justify_start", ElementActionType.JustifyCenter to "justify_middle",
        ElementActionType.JustifyRight to "justify_end", ElementActionType.JustifyFull to "justify_all")
    private val layerMoves = mapOf(ElementActionType.BringToFront to "forward", ElementActionType.SendToBack to "backward",
        ElementActionType.SendToTop to "top", ElementActionType.SendToBottom to "bottom")

    /** Sets [change] of each selected element on it in the page's design, as DashArrayItemSelectedListener does. */
    private fun setOnSelected(change: (EditorElement) -> JSONObject) = selectedElements().forEach { setOnElement(it.id, change(it)) }

    /** The photo the crop screen crops. */
    private var cropElementId: String? = null

    /** The action whose panel is open, and that panel. */
    private var elementPanel: Pair<ElementAction, ScreenFragment>? = null

    /** Opens [screen] as the panel of the element action [item], with the editor's restrictions. */
    private fun openElementPanel(item: ElementAction, screen: Screen, vararg args: Pair<String, Any?>) {
        val panel = screen.create().addArguments("argRestrictions" to editorJson.toString(), *args)
        elementPanel = item to panel
        openPullOut(panel, true)
    }

    /** The action whose panel is still shown. */
    private fun panelAction(): ElementAction? = elementPanel?.takeIf { (_, panel) -> panel === pullOutFragment && panel.isAdded }?.first

    /** Sets [json] (the page's own element JSON) on the element [id] in the web editor. */
    private fun setOnElement(id: String, json: JSONObject) {
        webView?.designSet(id, json.toString())
        onElementUpdated(id)
    }

    /** The colour picked for the colour action [item], under the key the page's element keeps it. */
    private fun colorJson(item: ElementAction, color: String) = when {
        item.type == ElementActionType.StrokeColor -> JSONObject().put("stroke", JSONObject().put("color", color))
        item.type == ElementActionType.HighlightColor -> JSONObject().put("highlight", JSONObject().put("color", color))
        item.type == ElementActionType.FillColor && item.editorElement.type != ElementType.background -> JSONObject().put("fill", JSONObject().put("color", color))
        else -> JSONObject().put("color", color)
    }

    /** The photo [media] picked in the panel of [item] replaces its element's picture. */
    private fun replaceImage(item: ElementAction, media: Media, flow: MediaPickingFlow?) {
        val url = media.url
        if (url != null && !media.isUploadable)
            addElement(item.editorElement.type.key, item.editorElement.id, url, false, replaceExisting = true)
        else {
            // A device photo: its preview first, then the uploaded file (cmdPhotoUploaded)
            media.willReplaceSvgId = item.editorElement.id
            lifecycleScope.launch { WeakRefHolder(WeakReference(this@DesignEditorActivity)).updateRelevantImageWithPhoto(media, flow ?: MediaPickingFlow.EDITOR_IMAGE, false, UUID.randomUUID().toString())
                uploadMediaToCanvas(media, flow ?: MediaPickingFlow.EDITOR_IMAGE) }
        }
        onElementUpdated(item.editorElement.id)
        closePullOut()
    }

    /** Shows the value picker [layout] in the picker area over the actions bar (hidden again when the selection changes). */
    private fun showPicker(layout: Int): View = findViewById<FrameLayout>(R.id.flPicker).run {
        removeAllViews()
        visibility = View.VISIBLE
        inflateView(layout).also(::addView)
    }

    /**
     * Binds the bar [bar] and field [field] of [picker] as the sticker editor does; each value is set on the element of [item]
     * as [json] gives it, a final one as its update. A value of the child action [offered] that [item] does not offer is hidden.
     */
    private fun bindValue(picker: View, bar: Int, field: Int, item: ElementAction, min: Int, max: Int, manualInputMax: Int = max, current: Float?,
                          offered: ElementActionType? = null, json: (Float) -> JSONObject) {
        val seekBar = picker.findViewById<SeekBar>(bar)
        val tvValue = picker.findViewById<TextView>(field)
        if (offered != null && item.children.none { it.type == offered }) {
            seekBar.visibility = View.GONE
            tvValue.visibility = View.GONE
        } else seekBar.bindFloatPicker(tvValue, min, max, manualInputMax, current) { value, isFinal ->
            if (isFinal) setOnElement(item.editorElement.id, json(value)) else webView?.designSet(item.editorElement.id, json(value).toString()) }
    }

    fun onElementsRestored(elements: Set<EditorElement>) {
        restoringState = false
        info("Restored ${elements.size} elements")
    }

    fun clearSelection() {
        selectedElementIds.clear()
        executeJs("$bridgeName.editor.$callMethod('deselect')")
        clearSelectionState()
    }

    fun updateSelection(id: String) {
        selectedElementIds.clear()
        selectedElementIds.add(id)
        executeJs("$bridgeName.editor.$callMethod('select', ${JSONObject.quote(id)})")
        updateSelectionState()
    }

    fun buildElementActions(userSelectedElement: Boolean = true, elements: List<EditorElement> = selectedElements()) =
        elementActions(userSelectedElement, elements)

    fun updateUi() {
        refreshProjectUi()
        updateSelectionState()
    }

    fun layersOf(): List<EditorElement> = editorElements

    fun setLayers(layers: List<EditorElement>) {
        this.layers = layers
    }

    fun isReplacingSvg(): Boolean = pendingElements.any { it.type == ElementType.svgSticker }

    fun align(alignment: Alignment, relativeTo: AlignRelativeTo, margin: Float) {
        val ids = JSONArray(selectedElementIds.toList())
        executeJs("$bridgeName.design.$callMethod('align', ${JSONObject().put("ids", ids).put("alignment", alignment.jsName).put("relative_to", relativeTo.name.lowercase()).put("margin", margin.toDouble())})")
        selectedElementIds.forEach(::onElementUpdated)
    }

    /** Adds an element of [type] with its image at [url] to the page, or in place of [id]. */
    fun addElement(type: String, id: String, url: String, select: Boolean, replaceExisting: Boolean = false) {
        val params = JSONObject().put("source", JSONObject().put("url", url))
        if (replaceExisting)
            webView?.designCall("replace", id, params.toString())
        else
            webView?.designCreate(type, params.toString())
        if (select)
            updateSelection(id)
    }

    fun addImage(media: Media, source: JSONObject, joSize: JSONObject, joPosition: JSONObject, base64UploadId: String?, flow: MediaPickingFlow?): Boolean {
        pendingUploads.add(base64UploadId)
        activeUploadIds.add(base64UploadId)
        ImageAdder(media, source, joSize, joPosition, this, base64UploadId, flow).addImage(this)
        return true
    }

    /** Whether images are passed to the editor as a preload URL first. */
    val usePreload: Boolean
        get() = true

    /** Removes the element with [id] after [delayMillis]. */
    fun scheduleRemoval(id: String, delayMillis: Long) {
        lifecycleScope.launch {
            delay(delayMillis)
            webView?.designCall("delete", id)
        }
    }

    /**
     * Puts the photo data of [params] into the element the photo replaces (its willReplaceSvgId,
     * "background" for the page background) and settles the pending upload [base64UploadId].
     */
    fun updateRelevantImageWithPhoto(photo: Media, flow: MediaPickingFlow, justLicensed: Boolean, base64UploadId: String, params: JSONObject) {
        if (justLicensed)
            confirmPurchase(photo)
        val id = photo.willReplaceSvgId ?: if (flow == MediaPickingFlow.EDITOR_BACKGROUND) "background" else null
        if (id != null)
            webView?.designCall("replace", id, params.toString())
        pendingBase64UploadIds.remove(base64UploadId)
        updateUploadState()
    }

    fun endUpload() {
        if (pendingUploads.isEmpty())
            setEditorLoading(false)
    }

    fun updateUploadState() {
        setEditorLoading(pendingBase64UploadIds.isNotEmpty() || uploadingImageIds.isNotEmpty())
    }

    fun uploadMediaToCanvas(media: Media, flow: MediaPickingFlow) {
        info("Uploading ${media.url ?: media.fileUrl} for $flow")
        EditorUploader(this, listOf(media), EditorUploader.PhotoResizingLogic.Editor, flow = flow, item = itemKeyPrefix + hashCode()).upload()
    }

    fun confirmPurchase(media: Media) {
        media.licenseId?.let { elementLicenses[it] = media }
    }

    fun processPurchasedMedia(media: Media, flow: MediaPickingFlow?, justLicensed: Boolean) {
        if (justLicensed)
            uploadMediaToCanvas(media, flow ?: MediaPickingFlow.EDITOR_IMAGE)
    }

    fun addPaidMedia(media: Media, id: String, justLicensed: Boolean) {
        elementLicenses[id] = media
        if (justLicensed)
            onElementUpdated(id)
    }

    fun showBuyCredits() {
        openMediaLicensePayment(null)
    }

    /** Asks for the licences of the paid elements the page holds not licensed yet (Buy and [flow], when given); false when there are none. */
    fun openMediaLicensePayment(flow: ExportFlow?): Boolean {
        val unlicensed = elementLicenses.filterKeys { it in licensedElements() }.values.distinctBy { it.licenseId }.filter { !Cache.ownedLicenses.containsKey(it.licenseId) }
        if (unlicensed.isEmpty()) return false
        openPullOut(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create().addArguments("argLicenseables" to gson.toJson(unlicensed, object : TypeToken<List<Media>>() {}.type),
            "argExportFlow" to (flow?.ordinal ?: -1)), true)
        return true
    }

    fun openVideoEditor(media: Media, flow: MediaPickingFlow) {
        BusEvent("cmdOpenVideoEditor", media = media, pickingFlow = flow).postDelayed()
    }

    fun showError(error: Throwable? = null) {
        setEditorLoading(false)
        if (error != null) logThrowable(5, error)
        showToastRes(R.string.please_check_your_connection)
    }

    fun handleError(error: Throwable) = showError(error)

    private var colorPickerCallback: ((Int) -> Unit)? = null

    /** Opens the colour picker on [color]; [callback] gets the colour picked. */
    fun showColorPicker(color: Int?, type: ElementType, id: String?, callback: (Int) -> Unit) {
        colorPickerCallback = callback
        @Suppress("DEPRECATION")
        startActivityForResult(
            Intent(this, ColorPickerActivity::class.java)
                .putExtra("item", color ?: Color.TRANSPARENT)
                .putExtra("argShowBrandKitAndAddToRecent", true)
                .putExtra("argElementType", type.name)
                .putExtra("argElementId", id),
            requestColor
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestColor) {
            val callback = colorPickerCallback
            colorPickerCallback = null
            if (resultCode == RESULT_OK && data != null && data.hasExtra("item"))
                callback?.invoke(data.getIntExtra("item", Color.TRANSPARENT))
        }
        // The crop screen's crop of the photo, in the picture's pixels, set on it as the sticker editor's elements keep it (StickerElements' crop_area)
        val id = cropElementId
        if (requestCode == 203 && resultCode == RESULT_OK && id != null) CropImageActivity.getActivityResult(data)?.cropRect?.let { r ->
            val area = JSONObject().put("position", JSONObject().put("x", r.left).put("y", r.top)).put("size", JSONObject().put("width", r.width()).put("height", r.height()))
            setOnElement(id, JSONObject().put("crop_area", JSONObject().put("0", area)))
        }
        // The order screen answers with an editor intent carrying its print order; its final proof opens once saved.
        if (requestCode == 9002 && resultCode == RESULT_OK && data?.hasExtra("argPrintOrder") == true) {
            intent = data
            printPages = data.getIntArrayExtra("argPrintPages")
            // The proof's review button hands the order back for the design to be reviewed here.
            if (data.getBooleanExtra("argPrintReview", false)) return
            finalProofPending = true
            performActionOnSave(ActionOnSave.CHECK_PROOF_FINAL)
        }
    }

    fun refreshModalState(shown: Boolean) {
        findViewById<View>(R.id.editorBottomBar)?.isEnabled = !shown
    }

    fun refreshOverlayState(shown: Boolean) {
        webView?.isEnabled = !shown
    }
    // endregion

    // region Network
    fun onNetworkStatus(status: String) {
        lastNetworkStatus = status
    }
    // endregion

    // region Bar actions
    override fun undo() {
        executeJs("$bridgeName.history.$callMethod('undo')")
    }

    override fun redo() {
        executeJs("$bridgeName.history.$callMethod('redo')")
    }

    override fun openAnimation() = openPanel(EditorBottomBarAction.ELEMENTS, "animation")

    /** Shows the animations of [page] (one-based) in the pull-out. */
    private fun showAnimations(page: Int = currentPage) {
        val p = project ?: return
        openPullOut(Screen.PULL_OUT_ANIMATIONS.create().addArguments("argProject" to p.serialize(), "argEditorCurrentPage" to page,
            "argRestrictions" to editorJson.toString()), true)
    }

    override fun openLayers() {
        val p = project ?: return
        val shown = topBarActions.value.filter { it.enabled }.map { it.type }
        openPullOut(Screen.SIMPLE_EDITOR.create().addArguments("argProject" to p.serialize(), "argEditorCurrentPage" to currentPage,
            "argShowUndo" to (EditorTopBarActionType.UNDO in shown), "argShowRedo" to (EditorTopBarActionType.REDO in shown)), true)
    }

    /** Answers the layers panel that [openLayers] shows: the elements it asks for, its selection, undo and redo. */
    @Suppress("UNCHECKED_CAST")
    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdRequestLayers" -> BusEvent("cmdShowLayers", count = hashCode(), data = editorElements, flag = false,
                extra = editorElements.filter { it.id in selectedElementIds }.toMutableList()).post()
            "cmdSelectElements" -> applySelection(event.data as List<EditorElement>)
            "cmdHideLayers" -> closePullOut()
            "cmdUndo" -> undo()
            "cmdRedo" -> redo()
            // The page order's page actions, shown in the actions bar
            "cmdShowElementActions" -> setItems(event.data as List<ElementAction>)
            // Sent before another design opens in a new editor, and by the page order's page actions
            "cmdDestroyEditor" -> finish()
            "cmdEditorRunJs" -> event.text?.let { executeJs(it) }
            // Pages → Animation, with a one-based page
            "cmdShowAnimation" -> showAnimations(event.count)
            // A video picked for the design goes to the video editor, or is uploaded as it is
            "cmdMediaSelected" -> if (event.flow == MediaPickingFlow.EDITOR_VIDEO) event.media?.let { handleVideoThumbResult(null, this, it, event.flow) }
                else panelAction()?.let { item -> event.media?.let { replaceImage(item, it, event.flow) } }
            // The element picked in Replace's element picker takes the selected element's place, as Replace image's photo does;
            // a shape, its SVG with no URL, as the page's base_64 source, as a device photo's preview; a paid one not licensed
            // yet goes the paid media's way (ImageAdder): kept in elementLicenses, its licence asked for; the replaced element's licence is dropped
            "cmdElementSelected" -> panelAction()?.let { item -> (event.data as? EditorElement)?.let { e -> e.url?.let { addElement(item.editorElement.type.key, item.editorElement.id, it, false, replaceExisting = true) }
                ?: e.svgString?.let { webView?.designCall("replace", item.editorElement.id, JSONObject().put("source", JSONObject().put("base_64", it.encodeUtf8Base64())).toString()) } ?: return@let
                onElementUpdated(item.editorElement.id)
                elementLicenses.remove(item.editorElement.id)
                e.takeIf { it.paid && it.purchaseJson != null && !it.includedInSubscription && !Cache.ownedLicenses.containsKey(it.licenseId) }
                    ?.let { ImageAdder.onImageAdded(Media(Media.typeOnlineUrl).apply { copyLicenseDataFrom(it) }, this, null, null, this, item.editorElement.id) } } }
            // The licence screen's licences bought: their elements are licensed, and the export it was opened for goes on
            "cmdOnLicensed" -> if (event.count == hashCode()) { (event.data as? List<Licenseable>)?.forEach { l -> elementLicenses.values.removeAll { it.licenseId == l.licenseId } }
                continueWithExport(ExportFlow.values().firstOrNull { it.name == event.text }, false) }
            // The licence screen's Download watermarked draft: the export it was opened for goes on once, the paid elements as the previews the page holds
            "cmdProceedUnlicensed" -> ExportFlow.values().firstOrNull { it.name == event.text }?.let { proceedUnlicensed = true; continueWithExport(it, false) }
            "cmdHidePullOutPicker" -> closePullOut()
            // The Gallery's Try now: the AI screen, as the photo picker opens it for the request's flow (the upgrade for a user who
            // can't use AI); the picture taken there with Use comes back as that flow's pick (cmdMediaSelected)
            "cmdAiImageRequested" -> if (event.count == hashCode()) event.flow?.let {
                if (isSignedIn() || canUseAi()) startActivity(createIntent(this, PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to it.name, "argAiImageRequestedFlow" to it.name, "argAiFlow" to true))
                else offerUpgrade("AI image from ${event.text}", forceDialog = true)
            }
            // A photo uploaded by uploadMediaToCanvas replaces its element with the uploaded file
            "cmdPhotoUploaded" -> if (event.text == itemKeyPrefix + hashCode()) event.media?.let { m -> m.willReplaceSvgId?.let { id -> m.url?.let { addElement("image", id, it, false, replaceExisting = true); onElementUpdated(id) } } }
            // The element action panels: the text typed or picked, the colour, the font
            "cmdTextChanged" -> panelAction()?.let { item -> event.text?.let { onElementTextUpdated(it, item.editorElement.id) }
                if (event.flag == true) closePullOut() }
            "cmdRequestColors" -> lifecycleScope.launch { showExtractedColors(editorElements.flatMap { listOfNotNull(it.fillColor, it.strokeColor) }
                .mapNotNull { runCatching { Color.parseColor(it) }.getOrNull() }.distinct()) }
            "cmdColorSelected" -> panelAction()?.let { setOnElement(it.editorElement.id, colorJson(it, colorToHex(event.count))) }
            "cmdFontSelected" -> panelAction()?.let { item -> (event.data as? UsedFont)?.let { font ->
                setOnElement(item.editorElement.id, JSONObject().put("font", JSONObject().put("family", font.fontFamily.familyName).put("weight", font.style.weightOf())
                    .put("style", if (font.isItalic) "italic" else "normal").putOpt("stretch", font.width))) } }
            // The font panel's size row: a final size (typed, or a drag's end) is the element's update
            "cmdTextSizeChanged" -> panelAction()?.let { item -> JSONObject().put("font", JSONObject().put("size", event.progress)).let {
                if (event.flag == true) setOnElement(item.editorElement.id, it) else webView?.designSet(item.editorElement.id, it.toString()) } }
            // A video uploaded for the design (the video editor's save, VideoUploadService) is placed in it
            "cmdBrandKitElementSelected" -> if (event.flow == MediaPickingFlow.EDITOR_VIDEO) (event.data as? BrandKitVideo)?.let { video ->
                video.videoUrl?.let { addElement(ElementType.video.name, video.assetId.toString(), it, false) }
            }
            "cmdOpenVideoEditor" -> event.media?.let { video ->
                val uri = video.fileUrl?.asUri()?.path ?: video.url ?: video.thumbUrl
                val replacingYouTubeVideo = editorElements.any { it.id == video.willReplaceSvgId && it.isYouTubeVideo }
                lifecycleScope.launch { proceedWithVideo(uri, replacingYouTubeVideo, video.confirmedExtension == "gif" || uri?.endsWith(".gif", true) == true, video) }
            }
            // The language picked for the selection's Translate
            "cmdLanguageSelected" -> if (isActionEnabled(ElementActionType.AiTranslate)) (event.data as? Language)?.let { language ->
                translatableElements.filter { it.id in selectedElementIds }.forEach { translationHandler.translate(it.text, it.id, language.code) }
            }
            // The page picked for scheduling a design of several pages
            "cmdPagesSelected" -> if (event.text == itemKeyPrefix + hashCode()) project?.let {
                startActivity(createIntent(this, SchedulePostActivity::class.java, "argProject" to it.serialize(), "index" to (event.item as IntArray).first()))
            }
        }
    }

    /** The More menu: Download, Print (printable designs) and the page's own "more" panel. */
    override fun openMore() {
        val items = buildTopBarActions(resources, arrayOf(EditorTopBarActionType.DOWNLOAD, EditorTopBarActionType.PRINT, EditorTopBarActionType.MORE))
            .filter { it.type != EditorTopBarActionType.PRINT || project?.printable != false }
        ItemPopupMenu(this, findViewById(R.id.editorTopBar), Gravity.END).apply {
            items.forEachIndexed { i, item -> menu.add(0, i, i, item.label).setIcon(item.icon) }
            setOnMenuItemClickListener {
                when (items[it.itemId].type) {
                    EditorTopBarActionType.DOWNLOAD -> saveOrDownload()
                    EditorTopBarActionType.PRINT -> print()
                    else -> openPanel(null, "more")
                }
                true
            }
            show()
        }
    }

    override fun print() = performActionOnSave(ActionOnSave.PRINT)

    override fun saveOrDownload() = performActionOnSave(ActionOnSave.DOWNLOAD)

    override fun shareOrDone() = performActionOnSave(ActionOnSave.SHARE)

    override fun openElements() = openPanel(EditorBottomBarAction.ELEMENTS, "elements")

    override fun openImages() = openPanel(EditorBottomBarAction.IMAGES, "images")

    override fun openText() = openPanel(EditorBottomBarAction.TEXT, "text")

    override fun openQr() = openPanel(EditorBottomBarAction.QR, "qr")

    override fun openVideos() = openPanel(EditorBottomBarAction.VIDEOS, "videos")

    override fun openAudio() = openPanel(EditorBottomBarAction.AUDIO, "audio")

    override fun openPages() = performActionOnSave(ActionOnSave.PAGES)

    /** Opens the editor's own panel [name]; the bottom bar shows [action] as selected. */
    private fun openPanel(action: EditorBottomBarAction?, name: String) {
        if (action != null)
            bottomBarState.value = action
        executeJs("$bridgeName.editor.$callMethod('panel', '$name')")
    }
    // endregion

    // region Pull-out panels and dialogs
    /** The panel shown over the editor, see [openPullOut]. */
    inner class PullOut {
        val isOpen: Boolean
            get() = pullOutFragment?.isAdded == true
    }

    val pullOut = PullOut()

    var pullOutFragment: ScreenFragment? = null
        private set

    /** The panel picked in the bottom bar. */
    val bottomBarAction: MutableStateFlow<EditorBottomBarAction?>
        get() = bottomBarState

    /** Shows [fragment] as the panel over the editor, replacing any panel open and closing the value picker. */
    fun openPullOut(fragment: ScreenFragment, addToBackStack: Boolean) {
        if (pullOut.isOpen) popScreen()
        findViewById<View>(R.id.flPicker).visibility = View.GONE
        pullOutFragment = fragment
        showFragment(fragment, R.id.container, null, addToBackStack)
    }

    fun closePullOut(): Boolean {
        val fragment = pullOutFragment ?: return false
        pullOutFragment = null
        bottomBarState.value = null
        removeFragment(fragment)
        return true
    }

    fun openDialog(fragment: DialogFragment) = showDialog(fragment)

    /** A dialog that can only be left with its button, shown while saving is blocked. */
    fun showBlockingDialog(title: String, message: String, isLocalBackup: Boolean = false) {
        savingDialog?.dismiss()
        savingDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (isLocalBackup) forceExit() }
            .setOnDismissListener { if (savingDialog === it) savingDialog = null }
            .show()
    }
    // endregion

    // region Saving
    /** The editor's answer to a save that carried elements: they become the page's elements. */
    inner class SavedElements {
        fun resolveSavedElements(joParams: JSONObject, scope: CoroutineScope) {
            val jaElements = joParams.optJSONArray("elements") ?: return
            val page = project?.pages?.getOrNull(pageId)
            val elements = ArrayList<EditorElement>()
            for (i in 0 until jaElements.length()) {
                val jo = jaElements.optJSONObject(i) ?: continue
                try {
                    elements.add(EditorElement(jo, editorJson, page, this@DesignEditorActivity, false))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(5, e)
                }
            }
            if (scope.isActive) {
                onElementsChanged(elements)
                syncElementLicenses(joParams)
            }
        }
    }

    val rsources = SavedElements()

    fun hasPendingSaveAction(): ActionOnSave? = actionOnSave

    /** Goes on with [exportFlow] once saving is possible again; [resave] saves first. */
    fun continueWithExport(exportFlow: ExportFlow?, resave: Boolean) {
        val action = exportFlow?.let { ActionOnSave.valueOf(it.name) }
        if (resave)
            scheduleSave("continuing with ${exportFlow ?: "editing"}")
        else if (action != null)
            performActionOnSave(action, true)
    }

    fun retrySaveLater(autoSave: Boolean, reason: String) {
        lifecycleScope.launch {
            delay(if (autoSave) 5000L else 1000L)
            if (!closing)
                scheduleSave(reason)
        }
    }

    /** Runs [block] once the main thread has no other work queued. */
    fun runWhenUiIdle(block: suspend () -> Unit) {
        Looper.myQueue().addIdleHandler {
            lifecycleScope.launch { block() }
            false
        }
    }

    fun reportSavingIssue(autoSave: Boolean, reason: String) {
        savingErrorLog.append(reason).append('\n')
        if (!autoSave)
            scheduleSave(reason)
    }

    fun logEditorException(reason: String, exception: Exception) {
        savingErrorLog.append(reason).append(": ").append(exception.message).append('\n')
        logThrowable(6, exception)
    }

    fun onSupportPopupClosed() {
        contactBlocked = false
        scheduleSave("after support popup")
    }

    /** Signs in again without asking; returns whether it worked and the company signed in to. */
    suspend fun silentSignIn(reason: String): Pair<Boolean, String?> {
        info("Silent sign in: $reason")
        needsSilentSignIn = true
        val success = try {
            repository.api.silentSignIn(System.currentTimeMillis())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(5, e)
            false
        }
        needsSilentSignIn = !success
        return success to project?.companyId
    }
    // endregion

    // region Print proofs
    /** The print order this editor was opened to correct, if any. */
    val proof: String?
        get() = intent?.extras?.get("argPrintOrder")?.toString()

    /** Opens the proof of the print order again once the corrected design is saved; its result comes back here. */
    fun checkProof(final: Boolean) {
        val project = project ?: return
        startActivityForResult(
            Intent(this, OrderPrintProofActivity::class.java)
                .putExtra("argProject", project.serialize())
                .putExtra("argPrintOrder", proof)
                .putExtra("argPrintPages", printPages)
                .putExtra("argPrintBleed", intent.extras?.get("argPrintBleed")?.toString())
                .putExtra("argPrintSlug", intent.extras?.get("argPrintSlug")?.toString())
                .putExtra("argPrintMirrorEdges", intent.getBooleanExtra("argPrintMirrorEdges", false))
                .putExtra("argPrintFinalReview", final),
            9002
        )
    }

    /** Shows the print action only for printable projects. */
    fun updateButtonVisibility() {
        setTopBarActionEnabled(EditorTopBarActionType.PRINT, project?.printable != false)
    }
    // endregion

    // region Feedback and redirects
    fun sendFeedback(reason: String, joData: JSONObject?, pageId: Long, error: String?, file: File?) {
        contactSupport(Support.LIVE_BUG, true) { data ->
            data.put("reason", reason)
            data.put("page_id", pageId)
            error?.let { data.put("error", it) }
            joData?.let { data.put("data", it) }
            file?.let { data.put("attachment", it.path) }
        }
    }

    fun openRedirect(target: RedirectTarget.Redirect) = RedirectTarget.ADD_TO_VIDEO.redirect(this, target)

    /** Shares the already exported file at [uri] to [app]. */
    suspend fun downloadAndShare(app: App, uri: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage(app.packageName())
            .setType(mimeTypeForExtension(uri.substringAfterLast('.')))
            .putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        withContext(mainDispatcher) { startShare(intent, app.packageName()) }
    }

    /** Id of the preview of the current page, see [canvasPreview]. */
    fun getPreviewId(): String = "${projectId}_${project?.pages?.getOrNull(pageId)?.pageId ?: pageId}_$currentVersion"
    // endregion

    fun currentElements(): List<EditorElement> = editorElements

    /** Handles a bus event that was put off until the project was saved. */
    fun handleEvent(event: BusEvent) = onEventMainThread(event)

    override fun onBackPressed() {
        if (selectedElementIds.isNotEmpty()) {
            clearSelection()
            return
        }
        if (savedVersion < currentVersion && isEditorLoaded) {
            actionOnSave = null
            scheduleSave("on exit")
        }
        super.onBackPressed()
    }
}
