package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.pushPlayerId
import com.dorderio.app.utilities.pushToken
import com.dorderio.app.utilities.token
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.contentUriFolderOf
import com.dorderio.app.utilities.notifyUploadedToServer
import com.dorderio.app.utilities.uploadFile
import com.dorderio.core.base.storeString
import com.dorderio.core.util.fileNameOf
import com.dorderio.core.util.resolveFile
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.toJson
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchInScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONObject

class PdfMergeService : FileDownloadService(
    "cmdPdfMergeProgress",
    "cmdPdfMergeSuccess",
    "cmdPdfMergeFail",
    "prefsKeyConvertStatus"
) {
    override val processingText: String get() = getStringRes(R.string.merge_pdfs)

    override fun handleIntent(intent: Intent) {
        val projects = Project.projectListFromJson(intent.getStringExtra(PROJECTS_KEY))

        val picked = intent.clipData
        val merged = intent.getStringExtra(MERGED_KEY)

        // The merged PDF a push named (mergePushed) is downloaded for the merge it answers, whose
        // notification is keyed by the merge's last source, as an export's cached download is
        if (merged != null) {
            val requestId = intent.getStringExtra(SOURCE_KEY).orEmpty()
            userPrefs().storeString("prefsKeyShareAfterDownload_$requestId", OnDownload(Project.createForUrl(merged), null, null, null, Format.PDF).toJson())
            // The merge's queued notification becomes this download's, which startDownload hides
            showProgress(requestId, getStringRes(R.string.downloading_file), indeterminate = true)
            startDownload(intent, merged, fileNameOf(merged), requestId, "application/pdf")
        }
        // PDFs picked on the device (ConvertFiles' cmdFilesSelected) come as clip data, and are
        // merged as local PDF projects
        else if (projects.isNullOrEmpty() && picked != null)
            launchInScope(scope) {
                val files = (0 until picked.itemCount).mapNotNull { resolveFile(intent, picked.getItemAt(it).uri, contentUriFolderOf(this@PdfMergeService)).first }
                mergeIntentProjects(intent, files.map { Project.createProjectFromUrl(it.path, userPrefs(), it.name, it.path) }, this@PdfMergeService)()
            }
        // A missing or empty project list has nothing to merge, so only the notification is
        // cleared.
        else if (projects.isNullOrEmpty())
            hideNotification(intent.toString(), true)
        else
            launchInScope(scope, mergeIntentProjects(intent, projects, service = this))
    }

    private fun merge(urls: Map<Project, String>) {
        // The cover is the last non-empty URL recorded, because map iteration follows insertion
        // order; it is the last source the request names.
        val cover = urls.values.lastOrNull { it.isNotEmpty() }.orEmpty()

        val requestBody = FormBody.Builder().apply {
            add("token", token.orEmpty())
            add("hash", userHash)
            add("user_id", userId.toString())
            add("environment", AppConfig.environmentName)
            add("user_type", if (isPremium()) "premium" else "free")
            add("push", "y")

            pushPlayerId?.let { playerId ->
                add("player_id", playerId)
            }

            pushToken?.let { deviceToken ->
                add("push_token", deviceToken)
            }

            // Projects that failed are recorded with an empty URL so they count towards
            // completion, but they are left out of the request here.
            urls.values.filter { it.length > 0 }.forEach { url ->
                add("pdf_list[]", url)
            }
        }.build()
        // The amount logged and shown counts every recorded project, including those with an empty
        // URL.
        Analytics.logEvent("Merge PDFs", mapOf("amount" to urls.size.toString()))
        showProgress(
            cover,
            getStringWithArgs(R.string.d_selected, urls.size),
            indeterminate = true
        )
        scope.FirestarterK<JSONObject>(
            AppConfig.gilesUrl,
            "mergepdfs",
            MethodType.POST,
            requestBody
        ) { result ->
            PdfMergeResultHandler(this@PdfMergeService, cover, urls)(result)
        }
    }

    companion object {
        const val PROJECTS_KEY = "PROJECTS"
        const val URLS_KEY = "URLS"
        const val MERGED_KEY = "argMergedPdf"
        const val SOURCE_KEY = "argSourceUrl"

        /**
         * A push of the PDF service ("endpoint" mergepdfs) names the merged PDF ("url") of the
         * merge whose last source was "pdf_file": the merge is downloaded by this service.
         */
        fun mergePushed(context: Context, data: JSONObject): Boolean =
            (data.optString("endpoint") == "mergepdfs").also { merge ->
                if (merge) context.startServiceCompat(context.intentFor<PdfMergeService>(MERGED_KEY to data.optString("url"), SOURCE_KEY to data.optString("pdf_file")))
            }

        fun createIntent(context: Context, projects: List<Project>): Intent =
            context.intentFor<PdfMergeService>(PROJECTS_KEY to Project.projectListToJson(projects))
    }

    /**
     * The work of a merge request: each project is recorded with its local PDF when it has one,
     * else with its PDF on the server, or with an empty URL when it has neither; the last one
     * recorded starts the merge.
     */
    private fun mergeIntentProjects(intent: Intent, projects: List<Project>, service: PdfMergeService): suspend CoroutineScope.() -> Unit = {
        val urls = LinkedHashMap<Project, String>()
        val failed = Ref.BooleanRef()

        for (project in projects) {
            val hasLocalFile = withContext(ioDispatcher) {
                project.localFilePath.isNotEmpty() && java.io.File(project.localFilePath).exists()
            }

            if (hasLocalFile)
                service.recordLocalFile(project, urls, projects, failed, service)
            else
                service.recordUrl(project, urls, projects, failed, service, project.fileUrl)
        }
    }

    internal fun recordUrl(
        project: Project,
        urls: MutableMap<Project, String>,
        projectsFound: List<Project>,
        failed: Ref.BooleanRef,
        service: PdfMergeService,
        url: String
    ) {
        urls[project] = url

        // Merging starts only once every found project has an entry, so the last project to report
        // triggers the single merge call; entries are never removed.
        if (urls.keys.containsAll(projectsFound))
            this.merge(urls)
    }

    /**
     * Records the project's local file by its upload, so local and remote sources go through the
     * same completion check.
     */
    internal suspend fun recordLocalFile(
        project: Project,
        urls: MutableMap<Project, String>,
        projectsFound: List<Project>,
        failed: Ref.BooleanRef,
        service: PdfMergeService
    ) {
        // The PDF service merges files it can fetch: the upload is made first (in the projects'
        // order) when the file has none yet
        val prefs = userPrefs()
        val path = project.localFilePath
        prefs.getString("prefsKeyUrlForPath_$path", null)?.takeIf { it.startsWithHttp }?.let {
            return recordUrl(project, urls, projectsFound, failed, service, it)
        }
        val pdf = withContext(ioDispatcher) { preprocessPdf(service, java.io.File(path), project, prefs) }
        val uploaded = CompletableDeferred<String?>()
        scope.uploadFile(pdf, "pdf", "pdf", true, "pdf", null) { state, url, _, _ ->
            uploaded.complete(url.takeIf { state == FileUpload.COMPLETED })
        }
        val url = uploaded.await()
        if (url != null) notifyUploadedToServer(service, project, url, path, 0L, false, true, null, prefs)
        UploadAndMergeLambda(project, url.orEmpty(), urls, projectsFound, failed, service)(url != null, false)
    }
}
