/*
 * Lists the actions offered for a design or a scheduled post, each with a title resource and an
 * icon resource for a TitledIconInfo menu. Entries above EDIT_POST are design actions, filtered
 * through isAvailable by whether the design is a PDF, its hasRestrictions flag and the function
 * keys checked in the restrictions JSON. Entries from EDIT_POST on are post actions, filtered
 * through condition by the post's state. The split rests on declaration order, because the base
 * isAvailable compares ordinals with EDIT_POST. None of the overrides read inEditor; the two
 * hidden flags only mark entries for the editor or outside it.
 */
package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.utilities.hasFunction
import com.dorderio.businesscards.R
import com.dorderio.core.base.resString
import com.dorderio.core.fragment.TitledIconInfo
import org.json.JSONObject

/**
 * The options of a design ([ProjectOptions]) and of a scheduled post ([ScheduledPostOptions]).
 * Design options are offered when [isAvailable] accepts the design; post options when [condition]
 * accepts the post. The chosen option is posted as "cmdExecuteAction".
 */
enum class Action(
    override val titleRes: Int,
    override val iconRes: Int,
    val hiddenInEditor: Boolean = false,
    val hiddenOutsideEditor: Boolean = false
) : TitledIconInfo {
    /**
     * Entries without an override, such as EDIT, use the base isAvailable, which returns true
     * because their ordinal is below EDIT_POST's.
     */
    EDIT(R.string.edit, R.drawable.ic_edit_24dp, hiddenInEditor = true),
    /**
     * IMPORT, VIEW_ANNOTATE_SIGN and SPLIT apply only to PDFs, while CHANGE_TEMPLATE, SCHEDULE and
     * RESIZE apply only to designs that are not PDFs.
     */
    IMPORT(R.string.import_and_edit, R.drawable.ic_picture_as_pdf_24dp, hiddenInEditor = true) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = project.isPdf
    },
    VIEW(R.string.view, R.drawable.ic_launch_24dp, hiddenInEditor = true),
    VIEW_ANNOTATE_SIGN(R.string.view_annotate_sign, R.drawable.ic_edit_accent_24dp, hiddenInEditor = true) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = project.isPdf
    },
    DUPLICATE(R.string.action_duplicate, R.drawable.ic_content_copy_24dp),
    CHANGE_TEMPLATE(R.string.change_template, R.drawable.ic_templates_24dp, hiddenOutsideEditor = true) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = !project.isPdf
    },
    /**
     * RESIZE needs both conditions: a non-PDF design and the "function_resize" key accepted by
     * hasFunction.
     */
    RESIZE(R.string.resize, R.drawable.ic_zoom_out_map_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) =
            !project.isPdf && hasFunction(restrictions, "function_resize")
    },
    MERGE(R.string.merge_pdfs, R.drawable.ic_call_merge_24dp),
    SPLIT(R.string.split_pdf, R.drawable.ic_call_split_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = project.isPdf
    },
    SCHEDULE(R.string.schedule, R.drawable.ic_schedule_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = !project.isPdf
    },
    ORDER_PRINT(R.string.order_print, R.drawable.ic_print_24dp),
    PRINT(R.string.print, R.drawable.ic_print_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = hasFunction(restrictions, "function_print_file")
    },
    /**
     * DOWNLOAD and EXPORT check the same key, "function_download_file", so a design gets both of
     * them or neither.
     */
    DOWNLOAD(R.string.download, R.drawable.ic_file_download_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = hasFunction(restrictions, "function_download_file")
    },
    SHARE(R.string.share, R.drawable.ic_share_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = hasFunction(restrictions, "function_share_file")
    },
    EXPORT(R.string.export, R.drawable.ic_launch_24dp) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = hasFunction(restrictions, "function_download_file")
    },
    CONVERT(R.string.convert_to_pdf, R.drawable.ic_picture_as_pdf_24dp),
    TEAM_UP(R.string.collaborate_with_team, R.drawable.ic_group_add_24dp),
    SETTINGS(R.string.settings, R.drawable.ic_build_24dp),
    INVALIDATE_SESSION(R.string.invalidate_session, R.drawable.ic_refresh_24dp, hiddenOutsideEditor = true),
    /**
     * ARCHIVE and DELETE test opposite values of hasRestrictions, so a design is offered exactly
     * one of the two.
     */
    ARCHIVE(R.string.archive, R.drawable.ic_remove_24dp, hiddenInEditor = true) {
        /** Restricted (shared) designs are archived instead of deleted. */
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = project.hasRestrictions
    },
    DELETE(R.string.action_delete, R.drawable.ic_delete_24dp, hiddenInEditor = true) {
        override fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean) = !project.hasRestrictions
    },

    /**
     * The post entries start here. This entry's ordinal is the cutoff in the base isAvailable, so
     * a new design entry must be declared above it or it will never be available.
     */
    EDIT_POST(R.string.edit_post, R.drawable.ic_edit_24dp) {
        override fun condition(post: ScheduledPost) = !post.posted
    },
    /**
     * DUPLICATE_POST and DELETE_POST accept every post, whether it has been posted or not.
     */
    DUPLICATE_POST(R.string.duplicate_post, R.drawable.ic_content_copy_24dp) {
        override fun condition(post: ScheduledPost) = true
    },
    POST_NOW(R.string.post_now, R.drawable.ic_arrow_upward_24dp) {
        // Offered only for a post that is not yet posted and for which hasTimeAfter() or
        // isRetryNeeded holds.
        override fun condition(post: ScheduledPost) = !post.posted && (post.hasTimeAfter() || post.isRetryNeeded)
    },
    DELETE_POST(R.string.action_delete, R.drawable.ic_delete_24dp) {
        override fun condition(post: ScheduledPost) = true
    };

    /**
     * The entry gives no Drawable; its icon is carried only by iconRes.
     */
    override val icon: Drawable?
        get() = null

    /**
     * Resolved from titleRes through resString on every read.
     */
    override val title: String?
        get() = resString(titleRes)

    /** The name analytics events report, e.g. "order_print". */
    val analyticsName: String
        get() = name.lowercase()

    /** Whether this design option applies to [project]; post options never do. */
    open fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean): Boolean = ordinal < EDIT_POST.ordinal

    /** Whether this post option applies to [post]; design options never do. */
    open fun condition(post: ScheduledPost): Boolean = false
}
