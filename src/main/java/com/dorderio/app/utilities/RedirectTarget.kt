package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import com.dorderio.app.BottomTab
import com.dorderio.app.DrawerItem
import com.dorderio.app.RedirectActivity
import com.dorderio.app.Screen
import com.dorderio.app.VideoSegmentRedirectActivity
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ContainerActivity
import java.io.File

/**
 * Places in the app a link, notification or shortcut can send the user to. Notifications and
 * shortcuts carry the constant's ordinal as the "index" extra and its argument as "item";
 * [execute] opens the place from RedirectActivity.
 */
enum class RedirectTarget {
    OPEN_EDITOR,
    OPEN_VIDEO,
    OPEN_FOLDER,
    ADD_VIDEO,
    ADD_TO_VIDEO,
    REPORT_ISSUE,
    CONVERT,
    PDF,
    TAB,
    UPGRADE,
    DOWNGRADE,
    LOG_OUT;

    /** The name of the place in links, e.g. "upgrade". */
    fun keyName(): String = name.lowercase(java.util.Locale.ROOT)

    /**
     * Files to hand to the video editor.
     */
    sealed class Redirect {
        abstract val paths: List<String>
        abstract val type: String?
    }

    class FileTarget(val path: String, val extension: String) : Redirect() {
        override val paths get() = listOf(path)
        override val type: String? get() = mimeTypeForExtension(extension)
    }

    class Params(
        val data: List<String>,
        override val type: String?,
        val delayedFileDeletion: Boolean = false,
        val delayedPop: Boolean = false
    ) : Redirect() {
        override val paths get() = data
    }

    class AddToVideoArgs(
        val path: String,
        val confirmedExtension: String? = null,
        val isSlideshow: Boolean = false,
        val isVideoOnly: Boolean = false,
        val forceSkipCheck: Boolean = false,
        val allowInsertAtBeginning: Boolean = false
    ) : Redirect() {
        override val paths get() = listOf(path)
        override val type: String? get() = mimeTypeForExtension(confirmedExtension ?: path.substringAfterLast('.', ""))
    }

    /**
     * The intent RedirectActivity turns into this target, for notifications and shortcuts.
     */
    fun intent(context: Context, item: String? = null): Intent =
        Intent(context, RedirectActivity::class.java)
            .putExtra("index", ordinal)
            .putExtra("item", item)

    /**
     * The screen this target opens, with the item it works on and where the request came from.
     */
    fun destination(context: Context, item: String?, source: String? = null, project: Project? = null): Intent = when (this) {
        OPEN_EDITOR -> Intent(context, DesignEditorActivity::class.java)
            .putExtra("argProjectId", project?.id ?: item?.let { Uri.parse(it).lastPathSegment ?: it })
            .putExtra("argSource", source)

        // A video project opens on its parts, at the part named by its index.
        OPEN_VIDEO -> Screen.VIDEO_PART_ORDER.toIntent().setClass(context, ContainerActivity::class.java)
            .putExtra("item", bundleOf("argProjectId" to item, "index" to (source?.toIntOrNull() ?: 0)))

        UPGRADE -> Intent(context, UpgradeActivity::class.java)
            .putExtra("argReason", item)
            .putExtra("PRODUCT_LINE", source)

        DOWNGRADE -> Intent(context, DowngradeActivity::class.java)

        // The main screen opens the section of the target: a tab by its BottomTab name, the brand
        // kit's videos (of the workspace when item is "true"), the user's folder ("text" its name).
        else -> (when (this) {
            TAB -> item?.let { tab -> BottomTab.entries.firstOrNull { it.name == tab }?.drawerItem?.intent() }
            CONVERT -> DrawerItem.CONVERT.intent()
            PDF -> DrawerItem.pdfItem.intent()
            ADD_VIDEO -> DrawerItem.BRAND_ASSETS.intent().putExtra("argAction", item)
            OPEN_FOLDER -> DrawerItem.defaultProjectsItem().intent()
            else -> null
        } ?: Intent()).setClass(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("index", ordinal)
            .putExtra("item", item)
            .putExtra("text", if (this == OPEN_FOLDER) item?.substringAfter(':') else source)
            .also { intent ->
                // Folders travel as "id:name"
                if (this == OPEN_FOLDER && item != null)
                    item.substringBefore(':').toLongOrNull()?.let { intent.putExtra("argFolderId", it) }
            }
    }

    fun redirect(
        context: Context,
        item: String? = null,
        source: String? = null,
        project: Project? = null,
        andThen: (() -> Unit)? = null
    ) {
        context.startActivity(destination(context, item, source, project).newTaskIfNeeded(context))
        andThen?.invoke()
    }

    operator fun invoke(context: Context, item: String? = null) = redirect(context, item)

    fun open(context: Context, item: String? = null, source: String? = null, andThen: (() -> Unit)? = null) =
        redirect(context, item, source, andThen = andThen)

    /**
     * Opens a video project, on the given part when one is named.
     */
    fun openTarget(context: Context, projectId: String, partId: String? = null, finishAction: (() -> Unit)? = null) =
        redirect(context, projectId, partId, andThen = finishAction)

    /**
     * Hands files to the video editor, which adds them to a project.
     */
    fun redirect(context: Context, redirect: Redirect, andThen: (() -> Unit)? = null) {
        val uris = ArrayList(redirect.paths.map { context.uriFor(it) })
        val intent = Intent(context, VideoSegmentRedirectActivity::class.java)
            .setType(redirect.type ?: "video/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra("index", ordinal)

        if (uris.size == 1)
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        else
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        context.startActivity(intent.newTaskIfNeeded(context))
        andThen?.invoke()
    }

    /**
     * Hands a file to the user's projects on the main screen, which MainActivity.showScreen passes
     * it to (argAddUriToVideoProject).
     */
    fun launch(activity: Activity, args: AddToVideoArgs, andThen: (() -> Unit)? = null) {
        activity.startActivity(Intent(activity, MainActivity::class.java)
            .putExtra("argAddUriToVideoProject", args.path)
            .putExtra("argExtension", args.confirmedExtension)
            .putExtra("argFromImage", args.isSlideshow && !args.isVideoOnly)
            .putExtra("argFromGif", args.isSlideshow && args.isVideoOnly))
        andThen?.invoke()
    }

    /**
     * Carries out this target for a link RedirectActivity received. Logging out signs the user out
     * and then hands the link back to RedirectActivity, reporting an issue opens a support request
     * for the link's reason; [extra] names a flag the opened screen gets
     * set.
     */
    fun execute(
        activity: Activity,
        link: String?,
        extra: String? = null,
        editableProject: Project? = null,
        afterSessionSetUp: (() -> Unit)? = null
    ) {
        if (this == LOG_OUT) {
            activity.logOut(LogOutFlow.ACTIVE)
            if (link != null)
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(activity, RedirectActivity::class.java))
        } else if (this == REPORT_ISSUE) {
            // A support request for the reason the link names, e.g. "download_error"
            activity.sendSupportRequest(reason = link)
        } else {
            val intent = destination(activity, link, project = editableProject)
            if (extra != null) intent.putExtra(extra, true)
            // The action the notification names for the screen, e.g. the conversion to start
            activity.intent?.getStringExtra("argAction")?.let { intent.putExtra("argAction", it) }
            activity.startActivity(intent)
        }
        afterSessionSetUp?.invoke()
    }

    private fun Intent.newTaskIfNeeded(context: Context) =
        if (context is Activity) this else addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun Context.uriFor(path: String): Uri =
        if (path.contains("://")) Uri.parse(path)
        else FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))
}
