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
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchInScope
import kotlin.jvm.internal.Ref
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

        // A missing or empty project list has nothing to merge, so only the notification is
        // cleared.
        if (projects.isNullOrEmpty())
            hideNotification(intent.toString(), true)
        else
            launchInScope(scope, mergeIntentProjects(intent, projects, service = this))
    }

    private fun merge(urls: Map<Project, String>) {
        // The cover is whichever URL was recorded last, because map iteration follows insertion
        // order; it may be an empty string if that project failed.
        val cover = urls.values.last()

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
     * Records the project's local file as a URI, so local and remote sources go through the same
     * completion check.
     */
    internal fun recordLocalFile(
        project: Project,
        urls: MutableMap<Project, String>,
        projectsFound: List<Project>,
        failed: Ref.BooleanRef,
        service: PdfMergeService
    ) = recordUrl(
        project,
        urls,
        projectsFound,
        failed,
        service,
        android.net.Uri.fromFile(java.io.File(project.localFilePath)).toString()
    )
}
