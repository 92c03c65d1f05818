package com.dorderio.app.model

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.nonGsonClasses
import com.dorderio.app.network.resultString
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.PdfDocument
import com.dorderio.app.utilities.fillPagesOnProject
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.appContext
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.gson
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.sanitizeFileName
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException

class Project : MediaItem {

    // Stored fields (read and written by Gson, like ProjectPage) ---------------------------------

    /** The design's id on the server; for a local PDF, its URL or path. */
    @SerializedName(alternate = ["design_id", "key"], value = "id")
    var id: String = ""
    @SerializedName(alternate = ["encoded_id"], value = "encodedId")
    var encodedId: String = ""
    @SerializedName(alternate = ["name"], value = "title")
    override var title: String = ""
    @SerializedName("description")
    var description: String? = null
    /** The project's source: the server URL of a design, or the location of an imported PDF. */
    @SerializedName("url")
    override var url: String = ""
    @SerializedName(alternate = ["template_id"], value = "templateId")
    var templateId: Long = 0
    @SerializedName(alternate = ["collection_id"], value = "collectionId")
    var collectionId: Long? = null
    @SerializedName(alternate = ["designs"], value = "pages")
    var pages: MutableList<ProjectPage> = mutableListOf()
    @SerializedName(alternate = ["page_count"], value = "pageCount")
    private var storedPageCount: Int = 0
    @SerializedName(alternate = ["layout_format"], value = "layoutFormat")
    var format: LayoutFormat? = null
    @SerializedName(alternate = ["format"], value = "formatKey")
    var formatKey: String? = null
    @SerializedName(alternate = ["folder"], value = "folderId")
    var folderId: Long = 0
    @SerializedName(alternate = ["is_pdf"], value = "isPdf")
    @get:JvmName("getIsPdf")
    var isPdf: Boolean = false
    @SerializedName(alternate = ["parsed_pdf", "is_parsed_pdf"], value = "parsedPdf")
    var parsedPdf: Boolean = false
    @SerializedName(alternate = ["is_template"], value = "isTemplate")
    var isTemplate: Boolean = false
    @SerializedName(alternate = ["required_credits"], value = "requiredCredits")
    var requiredCredits: Int = 0
    @SerializedName(alternate = ["pending_import"], value = "isPendingImport")
    var isPendingImport: Boolean = false
    @SerializedName(alternate = ["local_file_uri"], value = "localFileUri")
    var localFileUri: String? = null
    @SerializedName(alternate = ["source_url"], value = "sourceUrl")
    var sourceUrl: String? = null
    @SerializedName(alternate = ["pdf_path"], value = "pdfPath")
    var pdfPath: String = ""
    @SerializedName(alternate = ["file_path", "path"], value = "filePath")
    var filePath: String = ""
    @SerializedName(alternate = ["pdf_password"], value = "password")
    var password: String = ""
    @SerializedName(alternate = ["is_public"], value = "isPublic")
    var isPublic: Boolean = false
    @SerializedName(alternate = ["team_shared", "is_team_shared"], value = "isTeamShared")
    var isTeamShared: Boolean = false
    @SerializedName(alternate = ["is_owner"], value = "isOwnedByCurrentUser")
    var isOwnedByCurrentUser: Boolean = true
    @SerializedName(alternate = ["owner_key", "owner"], value = "ownerKey")
    var ownerKey: String? = null
    @SerializedName(alternate = ["session_key"], value = "sessionKey")
    var sessionKey: String? = null
    @SerializedName("permissions")
    var permissions: MutableList<ProjectPermission>? = null
    @SerializedName(alternate = ["product_type"], value = "productType")
    var productType: String? = null
    @SerializedName(alternate = ["is_printable"], value = "printable")
    var printable: Boolean? = null
    @SerializedName(alternate = ["is_restricted"], value = "isRestricted")
    var isRestricted: Boolean = false
    @SerializedName(alternate = ["uses_restricted_template"], value = "usesRestrictedTemplate")
    var usesRestrictedTemplate: Boolean = false
    @SerializedName(alternate = ["template_data"], value = "templateData")
    var templateData: String? = null
    @SerializedName(alternate = ["is_company_template"], value = "isCompanyTemplate")
    var isCompanyTemplate: Boolean = false
    @SerializedName(alternate = ["from_company"], value = "fromCompany")
    var fromCompany: Boolean = false
    @SerializedName(alternate = ["is_trashed", "trashed"], value = "isTrashed")
    var isTrashed: Boolean = false
    @SerializedName(alternate = ["is_locked", "locked"], value = "isLocked")
    var isLocked: Boolean = false
    @SerializedName(alternate = ["is_watermarked", "watermarked"], value = "isWatermarked")
    var isWatermarked: Boolean = false
    @SerializedName(alternate = ["export_unlocked"], value = "isExportUnlocked")
    var isExportUnlocked: Boolean = false
    @SerializedName(alternate = ["allows_free_proof"], value = "allowsFreeProof")
    var allowsFreeProof: Boolean = false
    @SerializedName(alternate = ["is_temporary"], value = "isTemporary")
    var isTemporary: Boolean = false
    @SerializedName(alternate = ["apply_animation_all_pages"], value = "applyAnimationAllPages")
    var applyAnimationAllPages: Boolean = false
    @SerializedName(alternate = ["apply_duration_all_pages"], value = "applyDurationAllPages")
    var applyDurationAllPages: Boolean = false
    @SerializedName(alternate = ["based_on"], value = "basedOnId")
    var basedOnId: String? = null
    @SerializedName(alternate = ["company_id"], value = "companyId") // "company" is the workspace object (brand/designs/{id})
    var companyId: String? = null
    @SerializedName(alternate = ["last_mod", "last_modified"], value = "lastModified")
    var lastModified: Long? = null
    @SerializedName(alternate = ["created_without_opening"], value = "createdWithoutOpening")
    var createdWithoutOpening: Boolean = false
    @SerializedName(alternate = ["max_pages"], value = "maxPages")
    var maxPages: Int = 0
    @SerializedName(alternate = ["size_name"], value = "sizeName")
    var sizeName: String? = null
    @SerializedName("type")
    var type: String? = null
    @SerializedName("formats")
    var formats: List<String>? = null
    @SerializedName(alternate = ["uses_adobe"], value = "usesAdobe")
    var usesAdobe: Boolean = false
    @SerializedName(alternate = ["cache_key"], value = "cacheKey")
    var cacheKey: String? = null
    @SerializedName(alternate = ["upload_key"], value = "uploadKey")
    var uploadKey: String? = null
    @SerializedName(alternate = ["master_bucket_key", "bucket_key"], value = "masterBucketKey")
    var masterBucketKey: String? = null
    @SerializedName(alternate = ["keeps_original_thumbnail"], value = "keepsOriginalThumbnail")
    var keepsOriginalThumbnail: Boolean = false
    @SerializedName(alternate = ["hidden_pages"], value = "hiddenPages")
    var hiddenPages: MutableSet<Int> = mutableSetOf()
    @SerializedName("content")
    var content: String? = null
    @SerializedName(alternate = ["app"], value = "appPackage")
    var appPackage: String? = null
    /** Which page of a larger document page 0 of this project is, when it shows only a part of it. */
    @SerializedName(alternate = ["page_offset"], value = "pageOffset")
    var pageOffset: Int = 0
    /** Length of an animated design in milliseconds. */
    @SerializedName("duration")
    override var duration: Long = 0
    /** Place in a project list; lists keep ascending order of it. */
    @SerializedName(alternate = ["sort_key", "order"], value = "sortKey")
    var sortKey: Long = 0
    /** The number shown on the list cell (pages, or items of a folder). */
    @SerializedName("count")
    override var count: Int? = null

    // Runtime state, never serialised ------------------------------------------------------------

    /** The opened PDF, kept while a viewer or export works on it. */
    @Transient
    var downloadHandle: PdfDocument? = null
    @Transient
    override var asset: OurAd? = null
    @Transient
    var skipCache: Boolean = false
    @Transient
    var excludeFromEquality: Boolean = false
    /** A duplicate made to print only some of the pages of the original. */
    @Transient
    var isPrintCopy: Boolean = false
    /** Set while a viewer is about to show a freshly loaded copy; cleared once it is shown. */
    @Transient
    var refreshPending: Boolean = false

    // Names the callers use for the fields above --------------------------------------------------

    val layoutFormat: LayoutFormat? get() = format
    val projectFormat: String? get() = formatKey
    val formatId: Long? get() = formatKey?.toLongOrNull()
    val folder: ProjectFolder? get() = if (folderId == 0L) null else ProjectFolder(folderId, null)
    val name: String? get() = title.ifEmpty { null }
    val designs: List<ProjectPage> get() = pages
    val pagesValue: List<Long>? get() = pages.map { it.pageId }
    val pageCount: Int get() = maxOf(storedPageCount, pages.size)
    fun pageCount(): Int = pageCount
    val localCount: Int get() = pages.size
    val pagesLoaded: Boolean get() = pages.isNotEmpty()

    /** The id to talk to the server with: the encoded id once the design has one. */
    val remoteId: String get() = encodedId.ifEmpty { id }
    fun remoteId(): String = remoteId
    fun encodedId(): String = encodedId
    val encodedIdValue: String? get() = encodedId.ifEmpty { null }
    val serverId: String? get() = encodedIdValue
    val designId: Long get() = id.toLongOrNull() ?: 0L
    val projectId: String get() = id
    val documentId: String get() = remoteId
    val key: String get() = remoteId
    val storageKey: String get() = if (isPdf) url else remoteId

    val isPdfDocument: Boolean @JvmName("getIsPdfDocument") get() = isPdf
    fun isPdfDocument(): Boolean = isPdf
    fun isPdf(): Boolean = isPdf
    val isPdfBased: Boolean get() = isPdf || parsedPdf
    val isParsedPdf: Boolean get() = parsedPdf
    /** Imported files (PDFs, parsed or not) rather than designs made in the app. */
    val isImported: Boolean @JvmName("getIsImported") get() = isPdf || parsedPdf
    fun isImported(): Boolean = isImported
    val imported: Boolean get() = isImported
    val unlocked: Boolean get() = isExportUnlocked

    /** A project that lives only on this device and has not reached the server. */
    val isLocal: Boolean get() = isPdf && encodedId.isEmpty()
    val isLocalOnly: Boolean get() = isLocal
    val isPrivate: Boolean get() = !isPublic && !isTeamShared
    val isShareableWithOthers: Boolean get() = !isLocal && !isTemplate
    val canEditTitle: Boolean get() = isOwnedByCurrentUser && !isTemplate
    val hasRestrictions: Boolean get() = isRestricted || usesRestrictedTemplate
    val hasTemplate: Boolean get() = templateId != 0L
    val isEditable: Boolean get() = !isLocked && !isTemplate && !isTrashed
    val supportsAnimation: Boolean get() = !isPdf
    val isStub: Boolean get() = pages.isEmpty() && title.isEmpty() && encodedId.isEmpty()
    val printProduct: PrintProduct? get() = PrintProduct.values().firstOrNull { it.type == productType }
    fun productType(): String? = productType
    fun formatKey(): String = formatKey.orEmpty()
    fun appPackage(): String = appPackage.orEmpty()
    fun content(): String? = content

    /** Projects read from a list know their page count but not their pages; they need their details before use. */
    val isPartial: Boolean @JvmName("getIsPartial") get() = pages.isEmpty() && pageCount > 0
    fun isPartial(): Boolean = isPartial
    val needsFetch: Boolean get() = isPartial || (!isLocal && pages.isEmpty())
    val needsReload: Boolean get() = needsFetch
    val needsRefresh: Boolean get() = needsFetch
    fun needsRefresh(): Boolean = needsFetch
    fun isIncomplete(): Boolean = needsFetch

    val isCreatedWithoutOpening: Boolean @JvmName("getIsCreatedWithoutOpening") get() = createdWithoutOpening
    fun isCreatedWithoutOpening(): Boolean = createdWithoutOpening

    /** The largest side of the first page is below 600 units (stickers, labels, small cards). */
    val isSmallFormat: Boolean get() = pages.firstOrNull()?.let { maxOf(it.width, it.height) < 600.0 } ?: false

    val pdf: PdfDocument? get() = downloadHandle
    val openedPdf: PdfDocument? get() = downloadHandle

    // Files ---------------------------------------------------------------------------------------

    val path: String get() = filePath
    val localPath: String get() = filePath
    val localFilePath: String get() = filePath
    fun filePath(): String = filePath
    val fileUrl: String get() = url
    val pdfUrl: String get() = url
    var pdfPassword: String
        get() = password
        set(value) {
            password = value
        }
    val fileName: String get() = File(filePath).name.ifEmpty { sanitizedTitle + ".pdf" }
    val localTitle: String get() = title.ifEmpty { File(filePath).nameWithoutExtension }
    val sanitizedTitle: String get() = sanitizeFileName(localTitle.ifEmpty { "document" })
    val pdfFileName: String get() = if (fileName.endsWith(".pdf", true)) fileName else "$sanitizedTitle.pdf"

    fun hasLocalFile(): Boolean = filePath.isNotEmpty()

    // Pages ---------------------------------------------------------------------------------------

    @JvmName("applyFormat")
    fun setFormat(format: LayoutFormat?) {
        this.format = format
    }

    fun setPrintable(printable: Boolean) {
        this.printable = printable
    }

    fun markPrintable(printable: Boolean) = setPrintable(printable)

    fun updatePages(pages: List<ProjectPage>) {
        this.pages = pages.toMutableList()
        storedPageCount = pages.size
        pagesByProjectId[remoteId] = this.pages
    }

    /** The page number in the whole document for [page], a 0-based index into this project. */
    fun indexInContext(page: Int): Int = page + pageOffset

    /** The 1-based page number shown for [index]. */
    fun pageInContext(index: Int): Int = indexInContext(index) + 1

    fun isPageHidden(position: Int): Boolean = hiddenPages.contains(position)

    /**
     * Positions past the loaded pages, up to the page count, are slots for pages not loaded yet:
     * lists show them without an image and paging skips them.
     */
    fun isPlaceholderPage(position: Int): Boolean = position >= pages.size && position < pageCount

    fun isPositionPrintable(position: Int): Boolean = isPlaceholderPage(position)

    fun isUnlockedProduct(position: Int): Boolean = isPlaceholderPage(position)

    /** The page number shown for [position]; printed products number their pages the same way. */
    @Suppress("UNUSED_PARAMETER")
    fun pageLabel(position: Int, printProduct: PrintProduct?): String = "${pageInContext(position)}"

    /** The project changed more than [intervalSeconds] after [time] (a page image's time, so the image is stale). */
    fun isOlderThan(time: Long, intervalSeconds: Float): Boolean =
        (lastModified ?: 0L) - time > (intervalSeconds * 1000).toLong()

    /** Some page is older than the project's last change, so its cached image may be out of date. */
    fun isOutdated(): Boolean = pages.any { (lastModified ?: 0L) > it.lastModified }

    fun isSynced(): Boolean = !isLocal && encodedId.isNotEmpty()

    fun isAnimated(): Boolean = pages.any { it.animation != null || !it.elementAnimations.isNullOrEmpty() }

    fun hasPaidFeatures(): Boolean = isRestricted || usesRestrictedTemplate || requiredCredits > 0

    fun skipImageCache(): Boolean = skipCache

    /** Every export format is open: unlocked for this design, or nothing paid in it for a pro user or while the free feature is on. */
    fun isAllFormatsUnlocked(isPro: Lazy<Boolean>, isFreeFeatureOn: Lazy<Boolean>): Boolean =
        isExportUnlocked || (!hasPaidFeatures() && (isPro.value || isFreeFeatureOn.value))

    /** Paid content in a design that is not unlocked keeps exports locked for users without a plan. */
    fun isExportLocked(proUser: Lazy<Boolean>, proPlusUser: Lazy<Boolean>): Boolean =
        !isExportUnlocked && hasPaidFeatures() && !proUser.value && !proPlusUser.value

    // Serialisation ---------------------------------------------------------------------------------

    fun toJson(): String = gson.toJson(this)
    fun toJsonString(): String = toJson()
    fun serialize(): String = toJson()
    fun encode(): String = toJson()
    fun jsonString(): String = toJson()

    // Links and sharing -----------------------------------------------------------------------------

    /** The web editor link of this design. */
    fun deepLink(): String = "${AppConfig.SITE_URL}${AppConfig.editorPath}${if (AppConfig.editorPath.endsWith("/")) "" else "/"}$remoteId"

    /** Copies the design's link; a private link only opens for the people it is shared with. */
    fun copyLinkToClipboard(context: Context, private: Boolean) {
        val link = if (isPdf && !isSynced()) url else deepLink()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(if (private) "$title (private)" else title, link))
    }

    /** The project's file as a uri: its local file uri, else its PDF file, else its url. */
    fun toUriString(): String =
        localFileUri ?: pdfPath.takeIf { it.isNotEmpty() }?.let { Uri.fromFile(File(it)).toString() } ?: url

    fun shareIntent(uris: List<Uri>, shareToPackage: String?, type: String?, shareToComponent: String?): Intent {
        val intent = if (uris.size == 1)
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        else
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        intent.type = type ?: "*/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (shareToPackage != null) {
            intent.setPackage(shareToPackage)
            if (shareToComponent != null)
                intent.component = ComponentName(shareToPackage, shareToComponent)
        }
        return intent
    }

    /** Deletes the project here and on the server (through the project caches). */
    fun delete(context: Context) = deleteAndNotify(context, this)

    // Loading -----------------------------------------------------------------------------------------

    /**
     * Loads the full design (details and pages) from the server; [callback] gets it on the main
     * thread, or null when that failed. Local PDFs are read from the stored copy instead, their
     * pages from their file (fillPagesOnProject without an activity reads the local file).
     */
    @Suppress("UNUSED_PARAMETER")
    fun load(context: Context?, skipCache: Boolean = false, callback: (Project?) -> Unit) {
        projectScope.launch {
            val loaded = try {
                if (isLocal)
                    loadProject(url, userPrefs()).let { stored ->
                        var read: Project? = null
                        if (stored.pages.isEmpty())
                            appContext.fillPagesOnProject(this, null, stored, true, null) { read = it }
                        read ?: stored
                    }
                else
                    Dorderio.repository.api.fetchProject(remoteId)?.also {
                        it.skipCache = skipCache
                        if (it.filePath.isEmpty()) it.filePath = filePath
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
            withContext(mainDispatcher) { callback(loaded) }
        }
    }

    fun loadFully(context: Context?, callback: (Project?) -> Unit) = load(context, false, callback)
    fun loadPages(context: Context?, callback: (Project?) -> Unit) = load(context, false, callback)
    fun loadProject(context: Context?, callback: (Project?) -> Unit) = load(context, false, callback)
    fun refresh(context: Context?, callback: (Project?) -> Unit) = load(context, true, callback)
    fun reload(context: Context?, callback: (Project?) -> Unit) = load(context, true, callback)
    fun fetchDetails(context: Context?, skipCache: Boolean, callback: (Project?) -> Unit) = load(context, skipCache, callback)
    fun fetchPages(context: Context?, skipCache: Boolean, callback: (Project?) -> Unit) = load(context, skipCache, callback)

    /** Runs [block] with this project when it is complete, after loading it otherwise. */
    fun invokeWithProject(context: Context?, block: (Project?) -> Unit) {
        if (!needsFetch) block(this) else load(context, false, block)
    }

    // Page images ---------------------------------------------------------------------------------

    /** Waits until the server has the image of [projectPage] (1-based [page]) in [size] and posts cmdOnTheFlyJpegIsNowThere. */
    fun pingPage(context: Context?, page: Int, projectPage: ProjectPage?, size: String) {
        val target = projectPage ?: pages.getOrNull(page - 1) ?: return
        val url = target.getSizedThumbnailUrl(size, this)
        if (pingStates[url] == true)
            return
        projectScope.launch {
            try {
                pingAndNotifyForProjectPage(url, this@Project, target, size, page)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                pingStates.remove(url)
                logThrowable(6, e)
            }
        }
    }

    fun requestOnTheFlyJpeg(context: Context?, page: Int, projectPage: ProjectPage?, size: String) = pingPage(context, page, projectPage, size)
    fun requestOnTheFlyImage(context: Context?, page: Int, projectPage: ProjectPage?, size: String) = pingPage(context, page, projectPage, size)
    fun requestPreview(context: Context?, page: Int, projectPage: ProjectPage?, size: String) = pingPage(context, page, projectPage, size)

    /** Stops waiting for the image of [projectPage] (1-based [page]) in [thumbHeight]. */
    fun cancelPing(page: Int, projectPage: ProjectPage? = null, thumbHeight: String) {
        val target = projectPage ?: pages.getOrNull(page - 1) ?: return
        pingStates.remove(target.getSizedThumbnailUrl(thumbHeight, this))
    }

    fun cancelOnTheFlyJpeg(page: Int, projectPage: ProjectPage?, size: String) = cancelPing(page, projectPage, size)
    fun cancelPreviewRequest(page: Int, projectPage: ProjectPage?, size: String) = cancelPing(page, projectPage, size)

    /** One round of waiting for a page image; true when it is there, false when it never came, null when cancelled. */
    suspend fun pingProjectPage(projectPage: ProjectPage, desiredSize: String?, url: String, page: Int, iteration: Int): Boolean? =
        runPingingCycleForGeneratedImage(this, projectPage, desiredSize, url, page, iteration, false)

    /** Same content means equal; a project marked excludeFromEquality only equals itself. */
    override fun equals(other: Any?): Boolean =
        other is Project && (this === other ||
            (!excludeFromEquality && !other.excludeFromEquality && remoteId == other.remoteId && toJson() == other.toJson()))

    override fun hashCode(): Int = remoteId.hashCode()

    companion object {
        private val projectScope = CoroutineScope(SupervisorJob() + ioDispatcher)

        /** Image URLs being waited for; an entry is removed to cancel the wait. */
        val pingStates: MutableMap<String, Boolean> = ConcurrentHashMap()
        val pingStatesCache: MutableMap<String, Boolean> get() = pingStates

        /** Pages loaded per project id, kept for the running session. */
        val pagesByProjectId: MutableMap<String, List<ProjectPage>> = ConcurrentHashMap()

        val pagesDirectory: File get() = File(filesDir, "designPages").apply { mkdirs() }

        private const val PDF_URLS = "prefsKeyPdfUrls"
        private const val PDF_PROJECT_FOR = "prefsKeyPdfProject_"

        /** The JSON stored for a PDF project, without its password: that is kept encrypted under "prefsKeyPdfPasswordForPath_" and restored by [loadProject]. */
        fun storedJson(project: Project): String = gson.toJson(gson.toJsonTree(project).apply { asJsonObject.remove("password") })

        @JvmStatic
        fun fromJson(json: Any?): Project? {
            val text = json?.toString()?.takeIf { it.isNotBlank() } ?: return null
            return try {
                gson.fromJson(text, Project::class.java)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
        }

        /** The stored project of the PDF at [url], or a new one for it. */
        @JvmStatic
        fun loadProject(url: String, prefs: SharedPreferences): Project {
            val project = fromJson(prefs.getString(PDF_PROJECT_FOR + url, null)) ?: Project().apply {
                isPdf = true
                filePath = prefs.getString("prefsKeyPdfFilePathForUrl_$url", null) ?: if (url.contains("://")) "" else url
                title = File(filePath.ifEmpty { Uri.parse(url).lastPathSegment.orEmpty() }).nameWithoutExtension
            }
            project.url = url
            if (project.id.isEmpty()) project.id = url
            if (project.password.isEmpty())
                project.password = prefs.getString("prefsKeyPdfPasswordForPath_${project.filePath}", null).orEmpty().decrypt()
            return project
        }

        @JvmStatic
        fun fromPdf(uriString: String, prefs: SharedPreferences = userPrefs(), pdfPath: String? = null): Project =
            loadProject(uriString, prefs).also { if (pdfPath != null) it.pdfPath = pdfPath }

        /** A new PDF project for [url] (downloaded or opened at [filePath]), stored for later. */
        @JvmStatic
        fun createProjectFromUrl(
            url: String,
            prefs: SharedPreferences,
            name: String? = null,
            filePath: String? = null,
            inaccessibleExternalPath: String? = null,
            folderId: Long = 0L
        ): Project {
            val project = loadProject(url, prefs)
            if (!name.isNullOrEmpty()) project.title = File(name).nameWithoutExtension
            if (!filePath.isNullOrEmpty()) {
                project.filePath = filePath
                project.pdfPath = filePath
            }
            if (inaccessibleExternalPath != null) project.sourceUrl = inaccessibleExternalPath
            if (folderId != 0L) project.folderId = folderId
            prefs.edit().putString(PDF_PROJECT_FOR + url, storedJson(project)).apply()
            return project
        }

        @JvmStatic
        fun createFromFile(url: String, prefs: SharedPreferences, name: String? = null, filePath: String? = null, inaccessibleExternalPath: String? = null): Project =
            createProjectFromUrl(url, prefs, name, filePath, inaccessibleExternalPath)

        /** A project that only names a file to fetch from [url]; nothing is stored. */
        @JvmStatic
        fun createForUrl(url: String, name: String? = null): Project = Project().apply {
            this.url = url
            id = url
            isPdf = url.substringBefore('?').endsWith(".pdf", true)
            title = name ?: Uri.parse(url).lastPathSegment?.substringBeforeLast('.').orEmpty()
        }

        @JvmStatic
        fun fromUrl(url: String): Project = createForUrl(url)

        /** The PDF project of the file at [path], created and listed when it is new. */
        @JvmStatic
        fun openProjectForPath(path: String, context: Context, prefs: SharedPreferences, folderId: Long = 0L): Project {
            val url = prefs.getString("prefsKeyUrlForPath_$path", null) ?: path
            val project = createProjectFromUrl(url, prefs, File(path).name, path, folderId = folderId)
            save(project, context, prefs)
            return project
        }

        /** Stores a PDF project and puts its URL first in the list of PDFs. */
        @JvmStatic
        fun save(project: Project, context: Context?, prefs: SharedPreferences) {
            val urls: MutableList<String> = try {
                gson.fromJson<List<String>>(prefs.getString(PDF_URLS, "[]"), object : TypeToken<List<String>>() {}.type)?.toMutableList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            } ?: mutableListOf()
            val editor = prefs.edit().putString(PDF_PROJECT_FOR + project.url, storedJson(project))
            if (urls.firstOrNull() != project.url) {
                urls.remove(project.url)
                urls.add(0, project.url)
                editor.putString(PDF_URLS, gson.toJson(urls))
            }
            if (project.filePath.isNotEmpty())
                editor.putString("prefsKeyPdfFilePathForUrl_${project.url}", project.filePath)
                    // A PDF made on the device (its url its own path) has no upload yet: none is remembered for its path.
                    .putString("prefsKeyUrlForPath_${project.filePath}", project.url.takeIf { it != project.filePath })
            editor.apply()
        }

        @JvmStatic
        fun projectListToJson(projects: List<Project>): String = gson.toJson(projects, object : TypeToken<List<Project>>() {}.type)

        @JvmStatic
        fun projectListFromJson(json: String?): MutableList<Project> = try {
            json?.let { gson.fromJson<List<Project>>(it, object : TypeToken<List<Project>>() {}.type) }?.toMutableList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(6, e)
            null
        } ?: mutableListOf()

        /** Remembers [project] as the one last edited, for the editor shortcut and the save service. */
        @JvmStatic
        fun saveLastEdited(context: Context?, project: Project) {
            restoreLastEdited(context, project, project.id, project.title)
        }

        @JvmStatic
        fun restoreLastEdited(context: Context?, project: Project?, projectId: String, title: String) {
            userPrefs().edit()
                .putString("prefsKeyLastEditedProject", projectId)
                .putString("prefsKeyLastEditedDesignProject", projectId)
                .putString("prefsKeyLastEditedProjectName", title)
                .apply()
            updateLauncherShortcut(projectId, context ?: appContext, title, project)
        }

        @JvmStatic
        fun clearLastEdited(context: Context?) {
            userPrefs().edit()
                .remove("prefsKeyLastEditedProject")
                .remove("prefsKeyLastEditedDesignProject")
                .remove("prefsKeyLastEditedProjectName")
                .apply()
            updateLauncherShortcut(null, context ?: appContext, "", null)
        }

        // Dialog callbacks used through the Project*DialogMapper classes
        @JvmStatic
        fun dismissDialogBridge(dialog: DialogInterface): Unit? = dialog.dismiss()
        @JvmStatic
        fun dismissDialogBridgeAlt(dialog: DialogInterface): Unit? = dialog.dismiss()
        @JvmStatic
        fun dismissDialogBridgeAdmins(dialog: DialogInterface): Unit? = dialog.dismiss()
        @JvmStatic
        fun dismissArchiveDialogBridge(dialog: DialogInterface): Unit? = dialog.dismiss()
    }


    suspend fun deleteProjectOnServerAndFromFeed(
        env: String,
        endpoint: String,
        method: MethodType,
        params: RequestBody,
        doNotAppendCredentials: Boolean = false,
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        doubleTimeouts: Boolean = false,
        grabRedirectUrl: Boolean = false,
        cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
        completion: suspend (ApiResponse<*>) -> Unit
    ) {
        Analytics.logToConsole("$env$endpoint $method", color = "#26A69A")
        val repository = Dorderio.repository
        val response = repository.api.sendRequest(
            JSONArray::class,
            // Types that are not parsed through Gson need no type token
            if (nonGsonClasses.contains(JSONArray::class)) null else object : TypeToken<JSONArray>() {},
            endpoint,
            params,
            env,
            doNotAppendCredentials = doNotAppendCredentials,
            method = method,
            parseErrorResponse = parseErrorResponse,
            ignore403 = ignore403,
            doubleTimeouts = doubleTimeouts,
            grabRedirectUrl = grabRedirectUrl,
            cookies = cookies,
            additionalHeaders = null,
            dispatcher = null
        )
        try {
            // Completion runs on the main dispatcher; if it throws, it is called a second time
            // below, so it must tolerate being invoked twice.
            withContext(mainDispatcher) { completion(response) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            var responseString = "Invalid result"
            // Reading resultString can itself throw; the "Invalid result" placeholder keeps the
            // error message usable in that case.
            try {
                responseString = response.resultString
            } catch (e2: Throwable) {
                if (e2 is CancellationException)
                    throw e2
                e2.logThrowable()
            }
            val message = "$endpoint $method: $responseString"
            // Parsing failures fall through to an empty result; anything else is rethrown after logging
            try {
                throw e
            } catch (e: ClassCastException) {
            } catch (e: NullPointerException) {
            } catch (e: JsonSyntaxException) {
            } catch (e: JSONException) {
            } catch (e: JSONRuntimeException) {
            } finally {
                error(message, e)
            }

            try {
                // The retry passes a null result with the original status, so completion must
                // handle a missing body.
                withContext(uiDispatcher) { completion(ApiResponse(null, response.status)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failure in the fallback call is logged with the same endpoint message before
                // propagating.
                error(message, e)
                throw e
            }
        }
    }
}
