package com.dorderio.app.fragments

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.parseProject
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.core.fragment.OptionsScreenFragment
import com.dorderio.core.fragment.TitledIconInfo
import com.dorderio.core.util.args
import com.dorderio.core.util.safeLaunch
import com.dorderio.core.util.startServiceCompat
import kotlin.jvm.internal.Ref

/**
 * The options part of the export screen: for a download it lists the formats the selected pages can
 * be saved in, for a share the apps that take the design's image. Picking one hands the export on:
 * a download goes to [DownloadProjectService], a share to [shareItem].
 *
 * Arguments: "argProject" (project JSON), "argExportFlow" (ordinal of [ExportFlow]) and "item"
 * (the selected zero-based pages).
 */
class ExportOptions : OptionsScreenFragment<TitledIconInfo>() {

    override val screen = Screen.EXPORT_OPTIONS

    val project: Project by lazy(LazyThreadSafetyMode.NONE) { parseProject(args.getString("argProject"))!! }

    val exportFlow: ExportFlow by lazy(LazyThreadSafetyMode.NONE) { ExportFlow.values()[args.getInt("argExportFlow")] }

    /** The pages the export covers; the export screen sends every change with "cmdPagesSelected". */
    var selectedPages: List<Int> = emptyList()

    /** The formats each share app takes, by [formatsKey]. */
    val formats = HashMap<String, MutableList<Format>>()

    /** The progress state as a property, for the share flow. */
    @get:JvmName("progressDialogShowing")
    val isProgressDialogShowing: Boolean get() = isProgressDialogShowing()

    /** A download option: one format of the design. */
    class FormatItem(val format: Format) : TitledIconInfo {
        override val iconRes: Int? = null
        override val icon: Drawable? = null
        override val title: String = format.displayName
        override val titleRes: Int? = null
    }

    /** A share option: one app that takes the design's image. */
    class ShareItem(val resolveInfo: ResolveInfo, override val title: String, override val icon: Drawable?) : TitledIconInfo {
        val packageName: String get() = resolveInfo.activityInfo.packageName
        override val iconRes: Int? = null
        override val titleRes: Int? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedPages = args.getIntegerArrayList("item") ?: listOf(0)
    }

    fun formatsKey(activity: FragmentActivity, info: ResolveInfo): String =
        info.activityInfo.packageName + "/" + info.activityInfo.name

    override fun getItemsOrNull(): List<TitledIconInfo> {
        val activity = activity ?: return emptyList()
        return if (exportFlow == ExportFlow.SHARE) {
            // Each app is listed once, with every format it takes; only apps taking a JPG are shown,
            // as a share sends the page as a JPG.
            formats.clear()
            val apps = LinkedHashMap<String, ResolveInfo>()
            for (format in listOf(Format.JPG, Format.PNG, Format.PDF)) {
                val query = Intent(Intent.ACTION_SEND).setType(format.mimeType)
                for (info in activity.packageManager.queryIntentActivities(query, 0)) {
                    val key = formatsKey(activity, info)
                    formats.getOrPut(key) { ArrayList() }.add(format)
                    apps.getOrPut(key) { info }
                }
            }
            apps.values.filter { formatsForItem(activity, ShareItem(it, "", null))?.contains(Format.JPG) == true }
                .map { ShareItem(it, it.loadLabel(activity.packageManager).toString(), it.loadIcon(activity.packageManager)) }
        } else {
            // Animated formats only for designs that move.
            Format.values().filter { it == Format.JPG || it == Format.PNG || it == Format.PDF || it.isAnimated && project.isAnimated() }
                .map { FormatItem(it) }
        }
    }

    override fun onItemClick(v: View, i: Int) {
        when (val item = items.getOrNull(i)) {
            is ShareItem -> lifecycleScope.safeLaunch { shareItem(item) }
            is FormatItem -> download(item.format)
        }
    }

    private fun download(format: Format) {
        val activity = activity ?: return
        if (selectedPages.isEmpty())
            return
        // Paid formats stay behind the upgrade.
        if (format.requiresUpgrade(project.isImported, format.quality)) {
            showUpgrade("Download ${format.displayName}")
            return
        }
        activity.startServiceCompat(
            DownloadProjectService.downloadIntent(activity, project, format, format.quality, false, selectedPages.toIntArray())
        )
    }

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdPagesSelected" && event.id == hashCode())
            @Suppress("UNCHECKED_CAST")
            selectedPages = ArrayList(event.obj as List<Int>)
    }

    companion object {
        /**
         * A format box of the export choices changed: the choice counts as changed, and the size and
         * quality rows stay shown only while an image format is chosen for a design with images.
         * [formatMap] holds the box of each format.
         */
        @JvmStatic
        fun onExportOptionCheckedChanged(
            hasVideo: Boolean, hasImage: Boolean, options: ExportOptions, selectedFormats: Set<ExportFormat>,
            changed: Ref.BooleanRef, formatMap: Map<ExportFormat, TextView>, sizeLazy: Lazy<TextView?>,
            qualityLazy: Lazy<TextView?>, button: CompoundButton, isChecked: Boolean
        ) {
            changed.element = true
            val format = formatMap.entries.firstOrNull { it.value === button }?.key
            val chosen = when {
                format == null -> selectedFormats
                isChecked -> selectedFormats + format
                else -> selectedFormats - format
            }
            val showImageRows = hasImage && chosen.any { it.isImage }
            sizeLazy.value?.visibility = if (showImageRows) View.VISIBLE else View.GONE
            qualityLazy.value?.visibility = if (showImageRows) View.VISIBLE else View.GONE
        }
    }
}
