/*
 * Exports a project's pages to files and then downloads them, shares them, or hands them to a
 * print order, rendering either on a server or on the device in a WebView. Builders in the
 * companion put the export options into an intent. enqueueIntent and handleIntent admit the
 * intent, and startDownload reads the options, saves the follow-up action in preferences under a
 * key built from the request id, and picks a render path. The server path posts the request and
 * waits on the returned URL through showDownloaded. The client path fetches each page's SVG, its
 * fonts and image replacements, then draws each page through renderDocument, and any client
 * failure re-runs the intent with server rendering forced. The companion's downloadingProjectId,
 * firstPageId and pendingUri, locked on the companion object, track a request whose sharing is
 * delayed and change how the progress, failure and success overrides behave.
 */
package com.dorderio.app.network

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import com.dorderio.app.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Dimensions
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Margins
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.canRenderLocally
import com.dorderio.app.utilities.convertUnit
import com.dorderio.app.utilities.isPdfEditorApp
import com.dorderio.app.utilities.jsonParams
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.app.utilities.limitsPdfProcessing
import com.dorderio.app.utilities.needsServerFeatures
import com.dorderio.app.utilities.normalizeUrl
import com.dorderio.app.utilities.offersBusinessUpgrade
import com.dorderio.app.utilities.openPageEditor
import com.dorderio.app.utilities.pageWidthPx
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.pixelsToUnit
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.processesPrintPdf
import com.dorderio.app.utilities.project
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheFolder
import com.dorderio.core.base.editor
import com.dorderio.core.base.getFlag
import com.dorderio.core.base.resourceFormat
import com.dorderio.core.base.resourceString
import com.dorderio.core.base.userPrefs
import com.dorderio.core.util.debug
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.diskDispatcher
import com.dorderio.core.util.error
import com.dorderio.core.util.fileNameFromUrl
import com.dorderio.core.util.intOrNull
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.jsonToModel
import com.dorderio.core.util.keyOf
import com.dorderio.core.util.launchWithRender
import com.dorderio.core.util.log
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.warn
import com.dorderio.core.util.webViewLock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.gson
import com.dorderio.core.base.rawGson
import com.dorderio.core.util.downloadManager
import com.dorderio.core.util.logError
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.shareToApp
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.coroutineScope
import com.dorderio.app.AppConfig
import com.dorderio.app.model.SvgData
import com.dorderio.core.util.info
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import android.util.LongSparseArray
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.splitToList
import com.dorderio.core.util.fileToUri
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import java.io.OutputStream

/**
 * Extends FileDownloadService and overrides its queueing, event names, headings and notification
 * hooks so that delayed-sharing and print-order requests report differently from plain downloads.
 */
class DownloadProjectService : FileDownloadService() {

    /**
     * Holds the extra keys, the builders that add them to an intent, and process-wide state.
     * enqueueIntent, cancelDownloadAndClear, showProgress and the app-specific sharing branch lock
     * on this object whenever they touch pendingUri and the ids that go with it.
     */
    companion object {
        const val EXTRA_QUALITY = "quality"
        const val EXTRA_TRANSPARENT = "transparent"
        const val EXTRA_PAGES = "pages"
        const val EXTRA_SHRINK = "shrink"
        const val EXTRA_ZIP = "zip"
        const val EXTRA_SPLIT = "split"
        const val EXTRA_SET_PASSWORD = "set_password"

        const val EXTRA_CMYK = "cmyk"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_BLEED_TYPE = "bleed_type"
        const val EXTRA_BLEED = "bleed"
        const val EXTRA_SLUG = "slug"
        const val EXTRA_PRINT_ORDER = "print_order"

        const val EXTRA_SHARE_TO_PACKAGE = "share_to_package"
        const val EXTRA_SHARE_TO_COMPONENT = "share_to_component"
        const val EXTRA_CUSTOM_INTENT_ACTION = "custom_intent_action"
        const val EXTRA_DELAY_SHARING = "delay_sharing"
        const val EXTRA_CANCEL_DELAYED_SHARING = "cancel_delayed_sharing"
        const val EXTRA_SVG_DATA_FOR_PAGE = "svg_data_for_page"
        const val EXTRA_FORCE_SERVER_RENDER = "force_server_render"

        const val EXTRA_SHOW_IN_PROGRESS_SNACKBAR = "show in-progress snackbar"

        const val EXTRA_FORMAT = "format"

        /**
         * Cleared by downloadIntent and set by shareTo and startDownload; while it is true,
         * isForegroundAllowed reports false.
         */
        var delayingSharing = false

        // Whether an export stalled for lack of premium resumes after an upgrade; the upgrade screens clear it.
        var resumeAfterUpgrade = false

        /**
         * auto is true when no bleed is given, so withBleed(intent) asks for automatic bleed. The
         * server request and the request id include bleed only when this type extra is present.
         */
        fun withBleed(intent: Intent, bleed: Margins? = null, slug: Margins? = null, auto: Boolean = bleed == null): Intent {
            return intent.putExtra(EXTRA_BLEED_TYPE, if (auto) "auto" else "manual")
                .putExtra(EXTRA_BLEED, bleed)
                .putExtra(EXTRA_SLUG, slug)
        }

        /**
         * Set by startDownload only for a delayed share. Together with firstPageId and pendingUri,
         * it lets enqueueIntent recognise a repeated single-page request for the same project.
         */
        var downloadingProjectId: String? = null
        var firstPageId: Long? = null
        /**
         * Set by the showProgress override to the uri of a delayed request's progress, instead of
         * showing it; cancelDownloadAndClear returns and clears it.
         */
        var pendingUri: String? = null
        /**
         * Set when a share for the two special app packages arrives while its request is still the
         * pending one, so that the share is deferred rather than started.
         */
        var pendingShareUri: String? = null

        /**
         * Guards the image-replacement counters that renderWithClient adds to while its
         * replacement jobs run concurrently.
         */
        internal val renderMutex = Mutex()

        fun withZip(intent: Intent): Intent = intent.putExtra(EXTRA_ZIP, true)

        fun withPdfOptions(intent: Intent, shrink: Boolean, split: Boolean, cmyk: Boolean = false): Intent =
            intent.putExtra(EXTRA_SHRINK, shrink).putExtra(EXTRA_SPLIT, split).putExtra(EXTRA_CMYK, cmyk)

        fun withPrintOrder(intent: Intent, order: PrintOrder): Intent =
            intent.putExtra(EXTRA_PRINT_ORDER, order.toJsonString())

        fun pageSizeForApp(app: App): PageSize? = pageSizeFor(app.packageName)

        /**
         * Only the two app packages checked here get a fixed page size, taken from the first
         * layout format whose name contains the app's key and that has a unit. Missing values fall
         * back to 512 by 800 px with format id 0, and any other package gets null.
         */
        fun pageSizeFor(packageName: String): PageSize? {
            if (packageName == App.WATTPAD.packageName || packageName == App.WATTPAD_BETA.packageName) {
                val format = Dorderio.formatsRepository.getLayoutFormats().firstOrNull { format ->
                    format.name?.contains(keyOf(App.WATTPAD)) == true && format.unit != null
                }
                return PageSize(format?.width ?: 512f, format?.height ?: 800f, format?.unit ?: "px", format?.id ?: 0L)
            }
            return null
        }

        /**
         * The folder is created on every access, so callers can write into it directly.
         */
        private val renderingFolder: File
            get() = File(cacheFolder(), "rendering").also { it.mkdirs() }

        /**
         * The format travels as its ordinal and is looked up again with Format.values() in
         * startDownload. Clearing delayingSharing here means a shareTo call made afterwards
         * decides it.
         */
        fun downloadIntent(
            context: Context,
            project: Project,
            format: Format,
            quality: String,
            transparent: Boolean,
            pages: IntArray
        ): Intent {
            delayingSharing = false
            return context.intentFor<DownloadProjectService>(
                "argProject" to project.jsonString(),
                EXTRA_FORMAT to format.ordinal,
                EXTRA_QUALITY to quality,
                EXTRA_TRANSPARENT to transparent,
                EXTRA_PAGES to pages
            )
        }

        /**
         * Uses fixed options (quality "100", not transparent); the cancel flag makes enqueueIntent
         * or startDownload call cancelDownloadAndClear(true) instead of exporting.
         */
        fun cancelDelayedSharingIntent(context: Context, project: Project, format: Format, pages: IntArray): Intent =
            downloadIntent(context, project, format, "100", false, pages).putExtra(EXTRA_CANCEL_DELAYED_SHARING, true)

        /**
         * Sizes of 0 or less are ignored by renderOnServer, which then uses the first page's own
         * size in pixels.
         */
        fun withSize(intent: Intent, width: Int, height: Int): Intent =
            intent.putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height)

        fun withPassword(intent: Intent, password: String): Intent = intent.putExtra(EXTRA_SET_PASSWORD, password)

        fun shareToApp(intent: Intent, app: App, customIntentAction: String? = null, delaySharing: Boolean = false): Intent =
            shareTo(intent, app.packageName, null, customIntentAction, delaySharing)

        fun shareTo(
            intent: Intent,
            packageName: String,
            componentName: String?,
            customIntentAction: String? = null,
            delaySharing: Boolean = false
        ): Intent {
            // Each call overwrites the companion's delayingSharing, which isForegroundAllowed
            // reads.
            delayingSharing = delaySharing
            val result = intent.putExtra(EXTRA_SHARE_TO_PACKAGE, packageName).putExtra(EXTRA_DELAY_SHARING, delaySharing)
            if (componentName != null) result.putExtra(EXTRA_SHARE_TO_COMPONENT, componentName)
            if (customIntentAction != null) result.putExtra(EXTRA_CUSTOM_INTENT_ACTION, customIntentAction)
            // putExtra returns the same Intent, so the size added to intent here is carried by
            // result. The app's page size is converted to pixels and rounded, for example 512 px
            // stays 512.
            pageSizeFor(packageName)?.let {
                withSize(intent, pageWidthPx(it.unit, it.width).roundToInt(), pageWidthPx(it.unit, it.height).roundToInt())
            }
            return result
        }

        /**
         * Any intent with a share target counts as sharing, whatever its other extras.
         */
        fun isSharing(intent: Intent): Boolean = intent.hasExtra(EXTRA_SHARE_TO_PACKAGE)

        /** Hands the files a client render wrote on as the server's download would be: shared, or shown as downloaded. */
        internal suspend fun completeDownloadRequest(
            service: DownloadProjectService, intent: Intent, format: Format, path: String, name: String,
            shareToPackage: String?, printOrder: PrintOrder?, requestId: String, files: List<File>
        ) = service.startDownloadOrShareDirectly(intent, format, path, name, shareToPackage, printOrder, requestId, files)

        /** Writes the page the render WebView shows: [quality] and [dpi] as chosen, named after [titleOverride] when given. */
        internal suspend fun renderPage(
            service: DownloadProjectService, webView: WebView, intent: Intent, requestId: String, format: Format, quality: String,
            dpi: Int, project: Project, page: Int, dimensions: Dimensions, titleOverride: String?, toExternalFile: Boolean,
            callback: suspend (File?) -> Unit
        ) = service.renderDocument(webView, intent, requestId, format, quality, dpi, project, page, dimensions, titleOverride, toExternalFile, callback)
    }

    /**
     * Print-order exports report under print-PDF event names and send no generic success event.
     */
    override val failEvent
        get() = if (printingPdf) "cmdPrintPdfDownloadFail" else super.failEvent

    override val progressEvent
        get() = if (printingPdf) "cmdPrintPdfDownloadProgress" else super.progressEvent

    override val successEvent
        get() = if (printingPdf) null else super.successEvent

    /**
     * Requests of 20 pages or more show the longer wait text instead.
     */
    override val processingText get() =
        if (pageCount < 20) resourceString(R.string.processing) else resourceString(R.string.this_will_take_several_minutes)

    /**
     * True when the current request has a share target; it switches the status heading and the
     * download description to the sharing-window text.
     */
    private var sharingWindowPending = false

    /**
     * Set by startDownload when the request carries a PrintOrder; it changes event names, the CMYK
     * and outline-font form fields, and isPdfPrintDownload.
     */
    private var printingPdf = false

    /**
     * importedProject and quality are kept from the last startDownload so that isPdfPrintDownload
     * can ask Format.PDF whether processing is needed.
     */
    private var importedProject = false

    private var quality = ""

    private var pageCount = 0

    private val repository = Dorderio.repository

    /**
     * Passed to the print adapter's layout and write. wasCancelled cancels it and drops it when a
     * request turns out cancelled.
     */
    internal var cancellationSignal: CancellationSignal? = null

    /**
     * The middle part depends on state: a sharing-window notice, nothing for a print-PDF download,
     * or a check-notifications hint. The several-minutes line is added from 20 pages up.
     */
    override val statusHeading get() = "${resourceString(R.string.preparing_file)} ${
        if (sharingWindowPending)
            resourceString(R.string.a_sharing_window_will_appear_soon)
        else if (isPdfPrintDownload)
            ""
        else
            resourceString(R.string.check_your_notifications_for_requested_download)
    }" + (if (pageCount < 20) "" else "\n${resourceString(R.string.this_will_take_several_minutes)}")

    /**
     * A delayed share runs without the foreground notification.
     */
    override val isForegroundAllowed get() = !delayingSharing

    /**
     * Runs under the companion lock so that its check of the delayed-sharing ids and pendingUri
     * cannot interleave with cancelDownloadAndClear or showProgress. Intents without a project or
     * pages are dropped with an error.
     */
    override fun enqueueIntent(intent: Intent) {
        synchronized(DownloadProjectService) {
            val project = intent.project
            val pages = intent.getIntArrayExtra(EXTRA_PAGES)

            if (project == null) {
                error(Exception("No project set for download"))
                hideNotification(intent.toString(), true)
            } else if (pages == null || pages.isEmpty()) {
                error(Exception("No pages set for download"))
                hideNotification(intent.toString(), true)
            } else if (pages.size != 1 || downloadingProjectId != project.remoteId || firstPageId != project.pages.getOrNull(pages.first())?.pageId || pendingUri == null)
                super.enqueueIntent(intent)
            else {
                if (intent.getBooleanExtra(EXTRA_CANCEL_DELAYED_SHARING, false)) {
                    // Cancels the pending request: its uri is marked cancelled and the current
                    // notification is hidden.
                    cancelDownloadAndClear(true)
                } else {
                    if (intent.getBooleanExtra(EXTRA_DELAY_SHARING, false)) {
                        delayingSharing = true
                        // Keeps delaying, and keeps the service from stopping when its queue
                        // empties.
                        stopWhenIdle = false
                    } else {
                        // Turns the delayed request into a visible one. cancelDownloadAndClear
                        // returns the pendingUri that the condition guarantees is set, and it
                        // clears the ids, so the showProgress override now passes through to the
                        // real notification.
                        sharingWindowPending = true
                        pageCount = pages.size
                        showProgress(
                            cancelDownloadAndClear()!!,
                            project.title,
                            indeterminate = true,
                            cancelAction = true
                        )
                    }
                }
            }
        }
    }

    /**
     * A project sent without pages is first loaded in full through invokeWithProject; a failed
     * load shows a failure under the service's own string instead of a request id.
     */
    override fun handleIntent(intent: Intent) {
        val project = intent.project
        if (project != null && project.pages?.isEmpty() == true) {
            project.invokeWithProject(this) { loadedProject ->
                if (loadedProject != null) startDownload(intent, loadedProject)
                else showFailure(
                    intent,
                    this@DownloadProjectService.toString(),
                    resourceFormat(R.string.failed_to_download_s, project.title)
                )
            }
            return
        }

        // A null project still goes to startDownload, which reports the missing project.
        startDownload(intent, project)
    }

    /**
     * Uris marked cancelled by cancelDownloadAndClear also count as matching, so isCancelledFor
     * reports them as cancelled.
     */
    override fun matchesActiveNotification(uri: String) =
        uri in cancelledUris || super.matchesActiveNotification(uri)

    /**
     * Filled by cancelDownloadAndClear(true). wasCancelled removes an entry when it reports it;
     * matchesActiveNotification only reads it.
     */
    private val cancelledUris = mutableListOf<String>()

    /**
     * Treats a uri as cancelled when it was marked by cancelDownloadAndClear or when the base
     * class still matches it. Either way the print cancellation signal is fired and dropped so
     * that a running client PDF write stops.
     */
    fun wasCancelled(uri: String): Boolean {
        val cancelled = cancelledUris.remove(uri) || super.matchesActiveNotification(uri)
        if (cancelled) {
            cancellationSignal?.cancel()
            cancellationSignal = null
        }
        return cancelled
    }

    /**
     * Reads and clears the delayed-sharing state in one locked step and returns the previous
     * pendingUri, or null. With cancelService it also marks that uri cancelled and hides the
     * current notification.
     */
    fun cancelDownloadAndClear(cancelService: Boolean = false): String? {
        val uri = synchronized(DownloadProjectService) {
            val currentUri = pendingUri

            downloadingProjectId = null
            firstPageId = null
            pendingUri = null

            currentUri
        }

        if (cancelService) {
            setRunning(true)
            uri?.let { cancelledUris += it }
            hideCurrentNotification(true)
        }

        return uri
    }

    /**
     * True when no delayed share is recorded; the progress, failure and success overrides fall
     * back to normal notifications only then.
     */
    fun noDelayedSharing() = downloadingProjectId == null && firstPageId == null && pendingUri == null

    /**
     * This request's notification is hidden before PdfExportService takes over shrinking,
     * splitting or processing the downloaded PDF.
     */
    private fun startPdfExport(
        project: Project,
        url: String,
        name: String,
        format: ExportFormat,
        pages: IntArray,
        requestId: String,
        andSplit: Boolean = false
    ) {
        hideNotification(requestId, true)
        startServiceCompat(PdfExportService.createIntent(this, project, url, name, format, pages, requestId, andSplit))
    }

    /**
     * A print order counts as a print-PDF download when the app processes print PDFs, or when it
     * limits PDF processing and the PDF at this quality and import state needs processing.
     */
    private val isPdfPrintDownload get() =
        printingPdf && (processesPrintPdf || (limitsPdfProcessing && Format.PDF.needsProcessing(importedProject, quality)))

    // The ends of the wait for the server's file, under the names invokeWithFlags calls them by.
    internal fun isPdfPrintDownloadOf() = isPdfPrintDownload

    /**
     * Exports without splitting.
     */
    internal fun exportFor(project: Project, url: String, name: String, format: ExportFormat, pages: IntArray, requestId: String) =
        startPdfExport(project, url, name, format, pages, requestId)

    internal fun startPdfExportFor(project: Project, url: String, name: String, format: ExportFormat, pages: IntArray, requestId: String, andSplit: Boolean) =
        startPdfExport(project, url, name, format, pages, requestId, andSplit)

    /**
     * Finishes a server download with no local file list, so the uri itself is checked or
     * downloaded.
     */
    internal suspend fun exportWithOrder(retryIntent: Intent, format: Format, uri: String, name: String, shareToPackage: String?, printOrder: PrintOrder?, requestId: String) =
        startDownloadOrShareDirectly(retryIntent, format, uri, name, shareToPackage, printOrder, requestId)

    /**
     * The title is titleOverride, else the project title for external files, else the request id's
     * hash, and pages are numbered from 1. For example, page 0 of "Card" exported externally
     * becomes "Card_1". Internal files go into renderingFolder; external ones get the location
     * createFile picks and, possibly, a content Uri.
     */
    internal suspend fun prepareOutputFile(
        requestId: String,
        project: Project,
        format: Format,
        page: Int,
        titleOverride: String?,
        toExternalFile: Boolean
    ): Pair<File, Uri?> {
        val title = titleOverride ?: if (toExternalFile) project.title else requestId.hashCode()
        val pageNumber = page + 1
        val pageTitle = "${title}_$pageNumber"

        return format.createFile(this, pageTitle, if (toExternalFile) null else renderingFolder)
    }

    /**
     * Reads every export option from the intent, records per-request state, saves the follow-up
     * action, and then starts the server or client render.
     */
    fun startDownload(intent: Intent, project: Project?) {
        val format = Format.values()[intent.getIntExtra(EXTRA_FORMAT, -1)]
        val quality = intent.getStringExtra(EXTRA_QUALITY)!!
        val transparent = intent.getBooleanExtra(EXTRA_TRANSPARENT, false)
        val zip = intent.getBooleanExtra(EXTRA_ZIP, false)
        val shrink = intent.getBooleanExtra(EXTRA_SHRINK, false)
        val split = intent.getBooleanExtra(EXTRA_SPLIT, false)
        val setPassword = intent.getStringExtra(EXTRA_SET_PASSWORD) // null = no password, "" = random password
        // Keeps only page indices the project has, so a null project or only unknown indices yield
        // an empty array, which is reported below.
        val pages = intent.getIntArrayExtra(EXTRA_PAGES)?.filter { page ->
            project?.pages?.getOrNull(page) != null
        }?.toIntArray()

        val width = intent.getIntExtra(EXTRA_WIDTH, 0)
        val height = intent.getIntExtra(EXTRA_HEIGHT, 0)
        val bleedType = intent.getStringExtra(EXTRA_BLEED_TYPE) // null = no bleed, "auto" = auto bleed, "manual" = manual bleed
        val bleed = intent.getSerializableExtra(EXTRA_BLEED) as? Margins
        val slug = intent.getSerializableExtra(EXTRA_SLUG) as? Margins
        val printOrder = intent.extras?.jsonToModel<PrintOrder>(EXTRA_PRINT_ORDER)

        val shareToPackage = intent.getStringExtra(EXTRA_SHARE_TO_PACKAGE)
        val customIntentAction = intent.getStringExtra(EXTRA_CUSTOM_INTENT_ACTION)
        val delaySharing = intent.getBooleanExtra(EXTRA_DELAY_SHARING, false)
        // The remote config's server-rendering switch is only the default; an explicit force extra
        // from fallbackToServerRender or the caller wins.
        val serverRendering = Dorderio.config?.optJSONObject("editor")?.optBoolean("use_server_rendering") == true
        val forceServerRender = intent.getBooleanExtra(EXTRA_FORCE_SERVER_RENDER, serverRendering)

        // The server renders print orders, animated formats, DOC, shrunk or maximum-quality PDFs,
        // and any case where local rendering is unavailable while server features are needed. For
        // example, a plain JPG renders on the device when canRenderLocally holds.
        val renderOnServer = forceServerRender ||
                printOrder != null ||
                format.isAnimated ||
                format == Format.DOC ||
                (format == Format.PDF && (shrink || quality == format.maxQuality)) ||
                !(canRenderLocally || !needsServerFeatures)

        // Several JPG or PNG pages rendered on the server without an explicit zip are still
        // requested zipped ("is_zip") and saved with the follow-up action as a single-folder
        // export.
        val renderToSingleFolder = renderOnServer && !zip && (pages?.size ?: 0) > 1 && format in listOf(Format.JPG, Format.PNG)

        // A print order's id wins; otherwise the id is built from every export option, so
        // repeating the same export gives the same id, notification and preferences key. The pages
        // appear in intent order, joined with ", ", because they are sorted only after this.
        val requestId = printOrder?.id ?: project?.run {
            "$remoteId${if (isImported) "&pdf" else ""}&format=$format&quality=$quality&$transparent&${
                pages?.joinToString()}&$shrink&$split${
                if (bleedType == null) "" else "&$bleedType&$bleed&$slug"}"
        } ?: this.toString()

        // Sorted after the id is built; the contiguous-range check in renderOnServer and the first
        // page rely on ascending order.
        pages?.sort()

        DownloadProjectService.delayingSharing = delaySharing
        // These fields are shared by the whole service and describe only the most recent request
        // that reached this point.
        sharingWindowPending = shareToPackage != null
        this.printingPdf = printOrder != null
        this.importedProject = project?.isImported == true
        this.quality = quality
        this.pageCount = pages?.size ?: 0

        // A delayed share of several pages in a non-PDF format ends here with no notification and
        // no render.
        if (delaySharing && format.extension != "pdf" && (pages?.size ?: 0) != 1) {
            // Delayed sharing only applies to PDFs and single pages
        } else if (intent.getBooleanExtra(EXTRA_CANCEL_DELAYED_SHARING, false))
            cancelDownloadAndClear(true)
        else if (project == null) {
            error(Exception("No project set for download"))
            hideNotification(requestId, true)
        } else if (pages == null || pages.isEmpty()) {
            error(Exception("No pages set for download"))
            hideNotification(requestId, true)
        } else if (intent.hasExtra("argUrlString")) {
            showDownloaded(
                intent,
                project,
                format,
                zip,
                shrink,
                split,
                pages,
                intent.getStringExtra("argUrlString")!!,
                shareToPackage,
                delaySharing,
                printOrder,
                intent.getStringExtra("item")!!,
                true
            )
        } else {
            // The second startDownloadOrShareDirectly reads the action saved here under the same
            // key once files exist. An empty password string records that a random password is
            // wanted.
            val shareAfterDownloadKey = "prefsKeyShareAfterDownload_$requestId"

            prefs.editor().putString(shareAfterDownloadKey, OnDownload(
                project,
                pages.toList(),
                shareToPackage,
                intent.getStringExtra(EXTRA_SHARE_TO_COMPONENT),
                format,
                quality,
                zip,
                renderToSingleFolder,
                printOrder,
                setPassword,
                setPassword?.isEmpty() == true,
                customIntentAction
            ).toJsonString()).apply()

            val firstPage = project.pages[pages.first()]

            // Recorded only for delayed shares; from here on noDelayedSharing is false, so the
            // showProgress call below stores requestId as pendingUri instead of showing a
            // notification.
            downloadingProjectId = if (delaySharing) project.remoteId else null
            firstPageId = if (delaySharing) firstPage.pageId else null
            pendingShareUri = null

            showProgress(
                requestId,
                project.title,
                indeterminate = true,
                cancelAction = true
            )

            if (renderOnServer)
                renderOnServer(intent, project, format, quality, transparent, zip, shrink, split, pages, firstPage, width, height, bleedType, bleed, slug, printOrder, shareToPackage, delaySharing, renderToSingleFolder, requestId)
            else
                renderOnClient(intent, project, format, quality, transparent, zip, shrink, split, pages, firstPage, width, height, bleedType, bleed, slug, printOrder, shareToPackage, delaySharing, renderToSingleFolder, requestId)
        }
    }

    /**
     * Waits on the server's file at url, then either hands a shrink or split PDF to
     * PdfExportService or downloads or shares the file. A delayed share that was cancelled in the
     * meantime stops at once.
     */
    fun showDownloaded(
        retryIntent: Intent,
        project: Project,
        format: Format,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        url: String,
        shareToPackage: String?,
        delaySharing: Boolean,
        printOrder: PrintOrder?,
        requestId: String,
        fromRetry: Boolean = false
    ) {
        if (delaySharing && wasCancelled(requestId)) return

        // Animated exports are named after the project title, with path separators removed and
        // spaces replaced by underscores, so "My Card" as a GIF becomes "My_Card.gif"; other
        // exports take the URL's file name.
        val fileName = if (format.isAnimated && project.title.isNotEmpty())
            "${project.title.replace(File.separator, "").replace(' ', '_')}.${format.extension}"
        else
            fileNameFromUrl(url)

        // This progress is shown under the URL, not the request id; callers hide the request's own
        // notification afterwards.
        showProgress(url, fileName, indeterminate = true, cancelAction = true)

        ping(
            url,
            this,
            pages.size,
            if (delaySharing) { service, uri ->
                withContext(mainDispatcher) {
                    // For delayed shares, the keep-going check also stops once the request id
                    // matches an active notification, which the code here treats as cancelled.
                    !matchesActiveNotification(requestId) && keepPinging(service, uri)
                }
            } else keepPinging,
            { answered: Boolean -> invokeWithFlags(this, project, zip, format, url, fileName, pages, requestId, shrink, split, retryIntent, shareToPackage, printOrder, fromRetry, false, answered) },
            {
                // Unzipped PDFs that need shrinking or splitting go through PdfExportService;
                // everything else goes straight to download or share.
                if (format == Format.PDF && !zip && (shrink || split))
                    startPdfExport(project, url, fileName, ExportFormat.PDF, pages, requestId, split)
                else
                    startDownloadOrShareDirectly(retryIntent, format, url, fileName, shareToPackage, printOrder, requestId)
            }
        )
    }

    /**
     * A page size in a named unit, tied to the layout format it came from.
     */
    class PageSize(val width: Float, val height: Float, val unit: String, val formatId: Long) {

        fun openProjectPage(activity: Activity?, project: Project, page: Int): Unit? =
            activity?.openPageEditor(project, page, width, height, unit, formatId)

        /**
         * Compares both sides after converting to pixels, so sizes given in different units match
         * when they convert to the same pixel values.
         */
        fun matchesPage(page: ProjectPage) =
            pageWidthPx(unit, width) == pageWidthPx(page.unit, page.width.toFloat()) &&
                    pageWidthPx(unit, height) == pageWidthPx(page.unit, page.height.toFloat())
    }

    /**
     * Asks the server to render the pages. Animated formats go to a video endpoint as JSON;
     * everything else is a form post to the editor download path. A returned URL continues in
     * showDownloaded with a retry intent carrying that URL, while an empty answer fails, offering
     * an upgrade for 401 to 403.
     */
    private fun renderOnServer(
        intent: Intent,
        project: Project,
        format: Format,
        quality: String,
        transparent: Boolean,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        firstPage: ProjectPage,
        width: Int,
        height: Int,
        bleedType: String?,
        bleed: Margins?,
        slug: Margins?,
        printOrder: PrintOrder?,
        shareToPackage: String?,
        delaySharing: Boolean,
        zipUnzip: Boolean,
        requestId: String
    ) {
        // Explicit sizes from withSize win; otherwise the first page's size in pixels, rounded, is
        // used for all pages.
        val widthInPageUnit = if (width > 0) width else pageWidthPx(firstPage.unit, firstPage.width.toFloat()).roundToInt()
        val heightInPageUnit = if (height > 0) height else pageWidthPx(firstPage.unit, firstPage.height.toFloat()).roundToInt()
        // A lazy sequence that skips indices missing from the project; it is evaluated again each
        // time it is iterated below.
        val remoteIds = pages.asSequence().mapNotNull { pageIndex -> project.pages.getOrNull(pageIndex)?.pageId }
        // Only animated formats get an endpoint triple of path, project key and pages key; null
        // selects the form-post branch.
        val renderMicroserviceConfig = if (format.isAnimated) ServerConfig.videoRenderEndpoint() else null

        if (renderMicroserviceConfig != null) {
            val path = renderMicroserviceConfig.first
            val projectKey = renderMicroserviceConfig.second
            val pagesKey = renderMicroserviceConfig.third
            val params = jsonParams().put(projectKey, project.remoteId)
                .put(pagesKey, JSONArray().apply { remoteIds.forEach { put(it) } })
                .put("outputFormat", format.extension)
            var outputQuality = quality
            // Maximum quality on a page taller than that quality's number asks for the original
            // resolution. For example, with "1080p" as the maximum and a height of 1920, 1920 >
            // 1080 gives "original". A quality with no number counts as 0.
            if (quality == format.maxQuality && heightInPageUnit > (intOrNull(quality.removeSuffix("p")) ?: 0)) {
                outputQuality = "original"
            }
            val body = params.put("outputQuality", outputQuality)
                .put("bookType", "design")
                .put("fps", if (format == Format.GIF) 15 else 30)

            showProgress(requestId, project.title, indeterminate = true, cancelAction = true)

            FirestarterK<JSONObject>(scope, path, jsonRequestBody(body), Constants.renderHost) { response ->
                val url = response.result?.stringOrNull("url")?.let { normalizeUrl(it) }
                // A response that arrives after the request was cancelled is dropped without any
                // notification.
                if (!wasCancelled(requestId)) {
                    if (url != null) {
                        showDownloaded(
                            Intent(intent).putExtra("argUrlString", url).putExtra("item", requestId),
                            project, format, zip, shrink, split, pages, url, shareToPackage, delaySharing, printOrder, requestId
                        )
                        hideNotification(requestId, true)
                    } else showFailure(
                        intent,
                        requestId,
                        resourceFormat(
                            if (isPdfPrintDownload) R.string.failed_to_process_s else R.string.failed_to_download_s,
                            project.title
                        )
                    )
                }
            }
        } else {
            val params = FormBody.Builder().apply {
                add("book_id", project.remoteId)
                add("forced_transparency", if (transparent) "y" else "n")
                add("bleed", if (bleedType != null) "y" else "n")
                // Print orders always ask for CMYK and outlined fonts; other exports get CMYK only
                // through the extra set by withPdfOptions.
                add("cmyk", if (printingPdf || intent.getBooleanExtra(EXTRA_CMYK, false)) "y" else "n")
                add("outline_fonts", if (printingPdf) "y" else "n")
                // Zips when asked, or when several JPG or PNG pages must arrive as one file.
                add("is_zip", if (zip || zipUnzip) "y" else "n")
                add("format", format.extension)
                add("quality", quality)
                add("width", "$widthInPageUnit")
                add("height", "$heightInPageUnit")
                add("initial[unit]", firstPage.unit)
                add("has_library", if (userPrefs().getFlag("prefsKeyLibraryUnlocked")) "y" else "n")
                add("design_ids", remoteIds.toList().toJson())
                // With sorted pages, a size equal to the span means the pages are contiguous. For
                // example, [2, 3, 4] sends start 3 and end 5, while [0, 2] sends the 1-based list
                // [1, 3].
                if (pages.size == pages.last() - pages.first() + 1) {
                    add("start_page", "${pages.first() + 1}")
                    add("end_page", "${pages.last() + 1}")
                } else
                    add("pages", pages.map { pageIndex -> pageIndex + 1 }.toJson())
                if (bleedType != null) add("bleed_type", bleedType)
                if (bleed != null) {
                    // Margins are sent in their string form, with their unit as a separate field.
                    add("bleed_amount", "$bleed")
                    add("bleed_unit", bleed.unit)
                }
                if (slug != null) {
                    add("slug_amount", "$slug")
                    add("slug_unit", slug.unit)
                }
            }

            showProgress(requestId, project.title, indeterminate = true, cancelAction = true)

            FirestarterK<JSONArray>(scope, "submitorder/downloadfromeditor", params.build()) { response ->
                val result = response.result
                if (!wasCancelled(requestId)) {
                    if (result != null && result.length() > 0) {
                        // Only the first URL of the returned array is used.
                        val url = normalizeUrl(result.getString(0))
                        showDownloaded(
                            Intent(intent).putExtra("argUrlString", url).putExtra("item", requestId),
                            project, format, zip, shrink, split, pages, url, shareToPackage, delaySharing, printOrder, requestId
                        )
                        hideNotification(requestId, true)
                    } else if (response.status in 401..403 && printOrder == null && offersBusinessUpgrade) {
                        showFailure(
                            null,
                            requestId,
                            resourceString(R.string.upgrade_now),
                            action = FileAction.UPGRADE,
                            pendingIntent = PendingIntent.getActivity(
                                this@DownloadProjectService,
                                NotificationService.getNotificationId(requestId),
                                intentFor<UpgradeBusinessActivity>(
                                    "argReason" to "Download customization $format",
                                    "item" to NotificationService.getNotificationId(requestId)
                                ),
                                pendingIntentFlags()
                            )
                        )
                    } else if (response.status in 401..403 && printOrder == null && format.requiresUpgrade(project.isImported, quality)) {
                        showFailure(
                            null,
                            requestId,
                            resourceString(
                                if (project.isImported || isPdfEditorApp) R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads
                                else R.string.upgrade_now
                            ),
                            action = FileAction.UPGRADE,
                            pendingIntent = PendingIntent.getActivity(
                                this@DownloadProjectService,
                                NotificationService.getNotificationId(requestId),
                                intentFor<UpgradeActivity>(
                                    "argReason" to "Download${if (project.isImported) " imported" else ""}${
                                        if (quality == format.maxQuality && format.maxQuality != format.defaultQuality) " quality" else ""
                                    } $format",
                                    "item" to NotificationService.getNotificationId(requestId)
                                ),
                                pendingIntentFlags()
                            )
                        )
                    } else showFailure(
                        intent,
                        requestId,
                        resourceFormat(
                            if (isPdfPrintDownload) R.string.failed_to_process_s else R.string.failed_to_download_s,
                            project.title
                        )
                    )
                }
            }
        }
    }

    /**
     * The start time is taken before launching, so the duration measured later includes the wait
     * for launchWithRender to start the job.
     */
    private fun renderOnClient(
        intent: Intent,
        project: Project,
        format: Format,
        quality: String,
        transparent: Boolean,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        firstPage: ProjectPage,
        width: Int,
        height: Int,
        bleedType: String?,
        bleed: Margins?,
        slug: Margins?,
        printOrder: PrintOrder?,
        shareToPackage: String?,
        delaySharing: Boolean,
        zipUnzip: Boolean,
        requestId: String
    ) {
        val startTime = System.currentTimeMillis()

        scope.launchWithRender {
            renderWithClient(
                intent, project, format, quality, transparent, zip, shrink, split,
                pages, firstPage, width, height, bleedType, bleed, slug,
                printOrder, shareToPackage, delaySharing, zipUnzip, requestId,
                startTime
            )
        }
    }

    /**
     * Prepares every page's SVG, fonts and image replacements, then hands them to
     * RenderOnClientPageLoad. The Ref counters and flags are shared with the progress reporter,
     * the font fetches, the replacement jobs and the page loader, which all read or change them.
     */
    private suspend fun renderWithClient(
        intent: Intent,
        project: Project,
        format: Format,
        quality: String,
        transparent: Boolean,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        firstPage: ProjectPage,
        width: Int,
        height: Int,
        bleedType: String?,
        bleed: Margins?,
        slug: Margins?,
        printOrder: PrintOrder?,
        shareToPackage: String?,
        delaySharing: Boolean,
        zipUnzip: Boolean,
        requestId: String,
        startTime: Long
    ) {
        // SVG data supplied with the intent is used as is; the map is filled with fetched pages
        // below.
        val svgDataForPage = intent.svgDataForPage.toMutableMap()
        val loadedSvgs = Ref.BooleanRef()
        val fontSources = Ref.IntRef()
        val waitingFonts = Ref.IntRef()
        val imageUrlsToReplace = Ref.IntRef()
        val waitingUrlReplacements = Ref.IntRef()
        val inProgressSnackbarWasShown = Ref.BooleanRef()
        // A one-element flag that continueRenderingOnClient sets on every report, shared with the
        // delayed in-progress status job.
        val progressUpdated = BooleanArray(1)

        // One font-face file serves all the pages; writeFontFaces fills it after every page's SVG
        // has listed its fonts.
        val svgFontsCssFile = File(renderingFolder, "fonts.css")
        // Font family mapped to the variants the pages use, filled by writeSvgData.
        val usedFonts = HashMap<String, MutableList<String>>()
        // Page id mapped to a table of image URLs to replace, filled by writeSvgData.
        val imageUrlReplacement = LongSparseArray<MutableMap<String, String>>()
        val urlReplacements = mutableListOf<Job>()

        // Runs alongside the preparation, so the in-progress status can appear while pages are
        // still being fetched.
        scope.launch {
            showInProgressSnackbarDelayedOnClient(loadedSvgs, requestId, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project)
        }

        // Each page's SVG the intent does not bring is fetched from the server and written to the
        // page's file, which the render WebView loads.
        for (page in pages) {
            val projectPage = project.pages[page]
            if (projectPage.pageId in svgDataForPage) continue
            val response = repository.request<JSONObject>(String.format(AppConfig.BUSINESS_PROJECT_PAGE_PATH, project.remoteId, projectPage.pageId))
            // Checked after each page request, so cancelling stops the loop before the next page.
            if (wasCancelled(requestId)) return
            // A page the server returns without content ends client rendering, and the request is
            // re-run on the server.
            if (response.result?.has("content") != true) {
                fallbackToServerRender(intent)
                return
            }
            // The file is written on the IO dispatcher, and the SvgData it returns is stored for
            // the page so that progress counts it as loaded.
            svgDataForPage[projectPage.pageId] = withContext(ioDispatcher) {
                FileOutputStream(projectPage.svgFile.also { it.parentFile?.mkdirs() }).writeSvgData(
                    response, svgFontsCssFile, projectPage.pageId, project, format,
                    usedFonts, mapOf(), imageUrlReplacement, quality, transparent
                )
            }
            continueRenderingOnClient(requestId, loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project, 0f, "loaded SVG for page $page")

            // The page's image links are replaced in its file by the links of the larger images.
            val urlReplacement = imageUrlReplacement[projectPage.pageId] ?: continue
            // One lock and one shared SVG text per page, so the page's replacement jobs share
            // access to its file.
            val svgMutex = Mutex()
            val svg = Ref.ObjectRef<String?>()
            // Both totals grow under renderMutex because jobs already launched for earlier pages
            // also receive these counters.
            renderMutex.withLock {
                imageUrlsToReplace.element += urlReplacement.size
                waitingUrlReplacements.element += urlReplacement.size
            }
            // Iterates over a copy, because the map itself is handed to every job.
            for ((url, replacementUrl) in urlReplacement.toList())
                urlReplacements += scope.launch {
                    ReplacementUrlRenderer(
                        replacementUrl, url, svgMutex, this@DownloadProjectService, projectPage.pageId, svg, projectPage.svgFile,
                        urlReplacement, imageUrlReplacement, waitingUrlReplacements, requestId, loadedSvgs, svgDataForPage, pages,
                        fontSources, waitingFonts, imageUrlsToReplace, inProgressSnackbarWasShown, progressUpdated, project, intent
                    )()
                }
        }

        // The fonts the pages name that the font library has are fetched and written as the pages' font faces.
        val fonts = HashMap<Pair<String, String>, String>()
        // A family may list several names; the first one found as a library GoogleFont supplies
        // its files. The file for the variant is used, else the "regular" file, and a font with
        // neither is skipped. For example, variant "700" without a "700" file uses "regular".
        for ((family, variants) in usedFonts) for (variant in variants) {
            val files = family.splitToList().firstNotNullOfOrNull { name -> (Fonts.getFonts().firstOrNull { it.familyName == name } as? GoogleFont)?.files }
            fonts[variant to family] = files?.get(variant) ?: files?.get("regular") ?: continue
        }
        // Both counters start at the number of fonts; progress counts fetched fonts as fontSources
        // minus waitingFonts.
        fontSources.element = fonts.size
        waitingFonts.element = fonts.size
        val fontError = Ref.BooleanRef()
        // The CSS writer is opened on the IO dispatcher before writeFontFaces writes every face to
        // it.
        writeFontFaces(
            mapOf(), fonts, withContext(ioDispatcher) { svgFontsCssFile.bufferedWriter() }, fontSources, waitingFonts, imageUrlsToReplace,
            waitingUrlReplacements, mutableSetOf(), project, progressUpdated, inProgressSnackbarWasShown, pages, svgDataForPage, format,
            fontError, loadedSvgs, requestId
        )
        // A font that fails to load does not stop the render; its pages render without it.
        if (fontError.element) warn("Client rendering goes on without fonts that failed to load")
        // The page loader starts only after every image replacement job has finished.
        urlReplacements.joinAll()
        if (wasCancelled(requestId)) return
        // Switches progress reporting from the preparation tenth to the per-page phase.
        loadedSvgs.element = true

        RenderOnClientPageLoad(
            this, shareToPackage, quality, format, project, transparent, Mutex(), pages, zip, split, intent, requestId,
            svgDataForPage, loadedSvgs, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements,
            inProgressSnackbarWasShown, progressUpdated, startTime, printOrder
        ).run()
    }

    /**
     * Reports a client render's step ([log]) on the request's notification: while the SVGs, fonts and image
     * replacements are fetched they make the first tenth, then [progress] of the pages the rest. The first report
     * also shows the in-progress status.
     */
    internal fun continueRenderingOnClient(
        requestId: String, loadedSvgs: Ref.BooleanRef, svgDataForPage: Map<Long, SvgData>, pages: IntArray,
        fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef,
        inProgressSnackbarWasShown: Ref.BooleanRef, progressUpdated: BooleanArray, project: Project, progress: Float, log: String
    ) {
        info("Client rendering $log")
        if (isCancelledFor(requestId)) return

        // The share of prepared items. For example, with 2 pages, 1 SVG loaded, 4 fonts of which 2
        // are still waiting and no replacements, (1 + 2) / (2 + 4) = 0.5, so the report is 5%.
        // After loading, a page progress of 0.5 gives 0.1 + 0.45, that is 55%.
        val prepared = (svgDataForPage.size + fontSources.element - waitingFonts.element + imageUrlsToReplace.element - waitingUrlReplacements.element).toFloat() /
                (pages.size + fontSources.element + imageUrlsToReplace.element)
        val total = if (loadedSvgs.element) .1f + .9f * progress else .1f * prepared.coerceIn(0f, 1f)
        // Only the first report sends the status event, so the in-progress status appears once.
        val firstReport = !inProgressSnackbarWasShown.element
        inProgressSnackbarWasShown.element = true
        progressUpdated[0] = true
        showProgress(requestId, project.title, (total * 100).roundToInt(), sendStatusEvent = firstReport, cancelAction = true)
    }

    /**
     * Fetches [fontSource], the file of this font (an [SvgFont] or a variant and family), into the font cache and
     * reports it; the cached file is the source its font face names.
     */
    internal suspend fun Any.fetch(
        format: Format, pages: IntArray, requestId: String, loadedSvgs: Ref.BooleanRef, svgDataForPage: MutableMap<Long, SvgData>,
        fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef,
        inProgressSnackbarWasShown: Ref.BooleanRef, progressUpdated: BooleanArray, project: Project, fontError: Ref.BooleanRef,
        fontJobs: MutableSet<Deferred<Boolean>>, fontSource: String
    ): String {
        val url = normalizeUrl(fontSource)
        val file = Fonts.getCacheFile(url)
        // The async job is added to fontJobs before it is awaited, so other code holding the set
        // can wait on it too.
        val success = scope.async { Fonts.fetch(file, url) != null }.also { fontJobs += it }.await()
        fetchPreparedFont(format, pages, requestId, loadedSvgs, svgDataForPage, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, progressUpdated, inProgressSnackbarWasShown, project, url, this, fontError, success)
        // The cache file's Uri is returned whether or not the fetch succeeded; the success flag
        // reaches only fetchPreparedFont.
        return file.fileToUri().toString()
    }

    /** Set while a render WebView is being made. */
    internal var isLoading = false

    /**
     * A null request id never counts as cancelled.
     */
    internal fun isCancelledFor(requestId: String?) = requestId != null && matchesActiveNotification(requestId)

    /** A page that rendered no file ends the client render: the render fell back to the server. */
    internal fun failRequest(requestId: String) {
        warn("Client rendering stopped for $requestId")
        cancellationSignal = null
    }

    /**
     * A missing format defaults to PDF.
     */
    internal suspend fun shareRenderedFile(intent: Intent, format: Format?, path: String, name: String, shareToPackage: String?, printOrder: PrintOrder?, requestId: String) =
        startDownloadOrShareDirectly(intent, format ?: Format.PDF, path, name, shareToPackage, printOrder, requestId)

    /**
     * A project missing from the intent leaves the title in the message empty.
     */
    internal fun notifyDownloadFailed(intent: Intent, requestId: String) =
        showFailure(intent, requestId, resourceFormat(R.string.failed_to_download_s, intent.project?.title ?: ""))

    /**
     * Prints the WebView to a PDF through its print adapter: start, then layout at the page's size
     * and dpi, then write all pages into the output and pass it to callback. Layout or write
     * failure deletes the temporary output, re-runs the request on the server and passes null.
     * Retry parameters reuse an output prepared earlier.
     */
    internal suspend fun renderPdf(
        webView: WebView,
        intent: Intent,
        requestId: String,
        format: Format,
        dpi: Int,
        project: Project,
        page: Int,
        dimensions: Dimensions,
        titleOverride: String?,
        toExternalFile: Boolean = false,
        callback: suspend (File?) -> Unit,
        retryAttempt: Int = 0,
        retryOutputFile: File? = null,
        retryExternalUri: Uri? = null
    ) {
        val (output, outputUri) = if (retryOutputFile != null) retryOutputFile to retryExternalUri
        else withContext(ioDispatcher) {
            prepareOutputFile(requestId, project, Format.PDF, page, titleOverride, toExternalFile)
        }

        try {
            val adapter = webView.createPrintDocumentAdapter(output.name)
            var descriptor: ParcelFileDescriptor? = null

            // The descriptor is closed and the adapter finished before the callback runs, so the
            // file is complete when the callback reads it.
            val writeResultCallback = object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>?) {
                    descriptor?.close()
                    adapter.onFinish()
                    scope?.launch { callback(output) }
                }

                override fun onWriteFailed(error: CharSequence?) {
                    descriptor?.close()
                    adapter.onFinish()
                    scope?.launch {
                        contentResolver.deleteIfInTempFolder(output, outputUri)
                        fallbackToServerRender(intent)
                        callback(null)
                    }
                }
            }

            val layoutResultCallback = object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                    debug("Client rendering WebView PDF printing layout done")
                    scope?.launch {
                        delay(10L)
                        // A content Uri is opened for writing; a plain file is opened write-only,
                        // created if missing, and truncated, so that no bytes from a previous
                        // attempt remain.
                        val target = outputUri?.let { contentResolver.openFileDescriptor(it, "w") }
                            ?: ParcelFileDescriptor.open(
                                output,
                                ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
                            )
                        descriptor = target
                        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), target, cancellationSignal, writeResultCallback)
                    }
                }

                // A layout failure never opens a descriptor, so only the adapter is finished.
                override fun onLayoutFailed(error: CharSequence?) {
                    warn("Client rendering WebView PDF printing layout error: $error")
                    adapter.onFinish()
                    fallbackToServerRender(intent)
                    scope?.launch { callback(null) }
                }
            }

            adapter.onStart()

            // The size is converted to pixels at 72 per inch and then to mils, as MediaSize takes
            // thousandths of an inch. For example, 252 at 72 per inch gives 3500 mils.
            val pageWidth = pixelsToUnit(convertUnit(dimensions.size.width, dimensions.unit, 72f).toFloat(), "mils", 72f)
            val pageHeight = pixelsToUnit(convertUnit(dimensions.size.height, dimensions.unit, 72f).toFloat(), "mils", 72f)

            val attrs = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(
                    PrintAttributes.MediaSize(
                        "size",
                        "size",
                        pageWidth.roundToInt(),
                        pageHeight.roundToInt()
                    )
                )
                .setResolution(PrintAttributes.Resolution("resolution", "resolution", dpi, dpi))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

            debug("Client rendering WebView PDF printing layout start")

            adapter.onLayout(null, attrs, cancellationSignal, layoutResultCallback, Bundle())
        } catch (e: Throwable) {
            contentResolver.deleteIfInTempFolder(output, outputUri)
            throw e
        }
    }

    /**
     * Draws the WebView into a bitmap sized to the page at dpi, writes it on the IO dispatcher and
     * passes the file to callback. For example, 3.5 in at 300 dpi gives 1050 px. The bitmap is
     * recycled on every path, and errors other than cancellation fall back to the server with a
     * null file.
     */
    private suspend fun renderBitmap(
        webView: WebView,
        intent: Intent,
        requestId: String,
        format: Format,
        quality: String,
        dpi: Int,
        project: Project,
        page: Int,
        dimensions: Dimensions,
        titleOverride: String?,
        toExternalFile: Boolean = false,
        callback: suspend (File?) -> Unit
    ) {
        val bitmap = Bitmap.createBitmap(
            convertUnit(dimensions.size.width, dimensions.unit, dpi.toFloat()).roundToInt(),
            convertUnit(dimensions.size.height, dimensions.unit, dpi.toFloat()).roundToInt(),
            Bitmap.Config.ARGB_8888
        )

        val output = try {
            val canvas = Canvas(bitmap)

            debug("Client rendering WebView to bitmap start")

            // Polls every 10 ms until no one holds the lock, then takes it for the draw.
            while (webViewLock.isLocked)
                delay(10L)

            webViewLock.withLock {
                webView.draw(canvas)
            }

            debug("Client rendering WebView to bitmap done")

            withContext(ioDispatcher) {
                renderBitmapWrite(requestId, project, format, page, titleOverride, toExternalFile, bitmap, quality, dimensions)
                    .also { bitmap.recycle() }
            }
        } catch (e: CancellationException) {
            bitmap.recycle()
            throw e
        } catch (e: Throwable) {
            bitmap.recycle()
            error(e)
            fallbackToServerRender(intent)
            null
        }

        callback(output)
    }

    /** Writes the page's [bitmap] to [stream] as [format]; [dimensions] is the page's size the bitmap was drawn at. */
    @Suppress("UNUSED_PARAMETER")
    internal fun renderBitmapToStream(stream: OutputStream, bitmap: Bitmap, format: Format, quality: String?, dimensions: Dimensions) {
        // PNG is written for PNG and JPEG for every other format. A quality that is not a whole
        // number, such as "high", becomes 100.
        bitmap.compress(
            if (format == Format.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
            quality?.toIntOrNull() ?: 100,
            stream
        )
    }

    /**
     * Chooses the PDF or bitmap path. Cancellation propagates unchanged, while any other error is
     * logged, re-runs the request on the server and passes null to callback.
     */
    private suspend fun renderDocument(
        webView: WebView,
        intent: Intent,
        requestId: String,
        format: Format,
        quality: String,
        dpi: Int,
        project: Project,
        page: Int,
        dimensions: Dimensions,
        titleOverride: String?,
        toExternalFile: Boolean = false,
        callback: suspend (File?) -> Unit
    ) {
        try {
            if (format == Format.PDF)
                renderPdf(webView, intent, requestId, format, dpi, project, page, dimensions, titleOverride, toExternalFile, callback)
            else
                renderBitmap(webView, intent, requestId, format, quality, dpi, project, page, dimensions, titleOverride, toExternalFile, callback)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log(6, e)
            fallbackToServerRender(intent)
            callback(null)
        }
    }

    /**
     * Adds the force flag to the same intent and runs it again through handleIntent. The flag is
     * not part of the request id, so the retry keeps the same notification and saved action.
     */
    internal fun fallbackToServerRender(intent: Intent) {
        warn("Client rendering failed with unrecoverable error, retrying on server")
        Analytics.logEvent("Server rendering fallback")
        handleIntent(intent.putExtra(EXTRA_FORCE_SERVER_RENDER, true))
    }

    /**
     * Finishes a rendered request in one of four ways: the app-specific share, a print-PDF event,
     * a download of a web URL, or showing local files as downloaded.
     */
    private suspend fun startDownloadOrShareDirectly(
        retryIntent: Intent,
        format: Format,
        uri: String,
        name: String,
        shareToPackage: String?,
        printOrder: PrintOrder?,
        requestId: String,
        files: List<File>? = null
    ) {
        if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
            // Under the companion lock, a share whose request or uri is still pending is deferred
            // into pendingShareUri. Sharing happens now only if nothing is pending; a different
            // pending uri means neither.
            val shareNow = synchronized(DownloadProjectService) {
                val currentUri = pendingUri
                if (currentUri == requestId || currentUri == uri) {
                    pendingShareUri = uri
                    false
                } else currentUri == null
            }

            if (shareNow) {
                showProgress(requestId, "${resourceString(R.string.processing)}\n$name")
                this.shareToApp((if (shareToPackage == App.WATTPAD.packageName) App.WATTPAD else App.WATTPAD_BETA).packageName, uri)
            }

            hideNotification(requestId, true)
            return
        }

        // Print-PDF downloads hand the URL and order to the bus instead of saving a file.
        if (isPdfPrintDownload) {
            BusEvent("cmdPrintPdfDownloaded", uri, 0, null, printOrder).send()
            hideNotification(requestId, true)
            return
        }

        // Remote files go to the base download with a description matching sharingWindowPending,
        // plus a long-wait line from 20 pages up.
        if (isWebUrl(uri)) {
            startDownload(
                retryIntent,
                uri,
                name,
                requestId,
                format.mimeType,
                (if (sharingWindowPending)
                    "${resourceString(R.string.preparing_file)} ${resourceString(R.string.a_sharing_window_will_appear_soon)}"
                else
                    "${resourceString(R.string.downloading_file)} ${resourceString(R.string.check_your_notifications_for_requested_download)}") +
                        (if (pageCount < 20) "" else "\n${resourceString(R.string.this_may_take_a_while)}")
            )
            return
        }

        hideNotification(requestId, true)

        val paths = files?.map { it.path }
        // The check runs on the disk dispatcher: the request must not match an active
        // notification, and every listed file, or the uri as a path, must exist.
        val shared = withContext(diskDispatcher) {
            !matchesActiveNotification(requestId) && (files?.all { it.exists() } ?: File(uri).exists())
        }

        if (shared) OnDownload.showDownloaded(this, 0L, uri, uri, paths ?: listOf(uri), name, requestId)
    }

    /**
     * While a delayed share is recorded, non-temporary progress shows no notification: the uri
     * becomes pendingUri, unless it already matches an active notification, in which case that
     * notification is hidden. The builder is returned either way.
     */
    override fun showProgress(
        uri: String,
        text: String,
        progress: Int,
        indeterminate: Boolean,
        temporary: Boolean,
        sendStatusEvent: Boolean,
        cancelAction: Boolean,
        alreadyHasCancelIntent: Boolean,
        notificationBuilder: NotificationCompat.Builder,
        log: Boolean
    ): NotificationCompat.Builder {
        if (!noDelayedSharing() && !temporary) {
            if (!matchesActiveNotification(uri)) {
                synchronized(DownloadProjectService) {
                    pendingUri = uri
                }
            } else hideNotification(uri, true)
        } else super.showProgress(
            uri, text, progress, indeterminate, temporary, sendStatusEvent, cancelAction,
            alreadyHasCancelIntent, notificationBuilder, log
        )
        return notificationBuilder
    }

    /**
     * While a delayed share is recorded, a failure clears that state and hides the notification
     * instead of showing an error.
     */
    override fun showFailure(
        retryIntent: Intent?,
        uri: String,
        text: String,
        heading: String?,
        action: FileAction?,
        pendingIntent: PendingIntent?,
        modify: ((NotificationCompat.Builder) -> Unit)?
    ) {
        if (noDelayedSharing()) super.showFailure(retryIntent, uri, text, heading, action, pendingIntent, modify)
        else {
            cancelDownloadAndClear()
            hideNotification(uri, true)
        }
    }

    /**
     * While a delayed share is recorded, success only hides the notification.
     */
    override fun showSuccess(
        uri: String,
        text: String,
        heading: String?,
        action: FileAction?,
        pendingIntent: PendingIntent?,
        expectUserAction: Boolean,
        indeterminateStatus: Boolean,
        modify: ((NotificationCompat.Builder) -> Unit)?
    ) {
        if (noDelayedSharing())
            super.showSuccess(uri, text, heading, action, pendingIntent, expectUserAction, indeterminateStatus, modify)
        else hideNotification(uri, true)
    }

    /**
     * Registers the exported files with the download manager unless the saved download action already has a
     * share target, then runs the saved action if there is one. Returns true when no action was saved.
     */
    suspend fun startDownloadOrShareDirectly(
        requestId: String,
        files: List<File>?,
        uri: String,
        paths: List<String>,
        format: Format
    ): Boolean = coroutineScope {
        val prefs = com.dorderio.app.utilities.userPrefs()
        // The same key startDownload wrote, so each request id finds the action saved for it.
        val key = "prefsKeyShareAfterDownload_$requestId"
        val onDownload: OnDownload? = try {
            val json = prefs.getString(key, null)
            // A missing value or an empty JSON object both mean no saved action.
            if (json != null && json != "{}") {
                val type = object : TypeToken<OnDownload>() {}.type
                val parsed = try {
                    kotlin.Result.success<OnDownload?>(gson.fromJson<OnDownload>(json, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    kotlin.Result.failure(t)
                }
                val error = parsed.exceptionOrNull()
                if (error == null) {
                    parsed.getOrNull()
                } else if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                    logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", error))
                    // Parsing into a JSON tree keeps only one value per key, so the re-serialized text can be parsed
                    val retried = try {
                        val deduplicated = gson.fromJson(json, object : TypeToken<JsonObject>() {})
                        kotlin.Result.success<OnDownload?>(
                            if (deduplicated != null) rawGson.fromJson<OnDownload>(toJson(deduplicated), type) else null
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        kotlin.Result.failure(t)
                    }
                    val retryError = retried.exceptionOrNull()
                    if (retryError != null) {
                        logError(Exception("$type cannot be deserialized from $json", retryError))
                        null
                    } else {
                        retried.getOrNull()
                    }
                } else {
                    logError(Exception("$type cannot be deserialized from $json", error))
                    null
                }
            } else {
                null
            }
        } catch (t: Throwable) {
            // Cancellation still propagates from the outer catch; other failures are logged and
            // treated as no saved action.
            if (t is CancellationException) throw t
            log(6, t)
            null
        }

        // Without a share target, or without any saved action, each file is registered as a
        // completed download; a missing list registers the uri as a single file.
        if (onDownload?.shareToPackage == null) {
            val downloadManager = this@DownloadProjectService.downloadManager
            for (file in files ?: listOf(File(uri))) {
                OnDownload.addCompletedDownload(
                    downloadManager,
                    file,
                    title = formattedString(R.string.export_as_s, format.name),
                    mimeType = format.mimeType
                )
            }
        }

        // The uri is passed as both the source and the local location, with download id 0,
        // together with the paths.
        if (onDownload != null) {
            onDownload.execute(
                this@DownloadProjectService,
                uri,
                uri,
                requestId,
                paths = paths,
                downloadId = 0L
            )
            false
        } else {
            true
        }
    }
}
