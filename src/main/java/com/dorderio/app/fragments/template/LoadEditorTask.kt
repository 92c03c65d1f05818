/*
 * Builds the intent that opens DesignEditorActivity for a picked template item, then starts it in
 * a way that depends on the pick flow. run() first works out a preview URL, an optional blank page
 * size, and template and format JSON to persist. It merges these with actions.baseIntentParams
 * into intent extras. All inputs are fixed at construction except jsString, a shared Ref whose
 * element is read only when the intent is built. Adding a page or changing a template brings the
 * running editor to front and finishes the host activity. Other flows post a delayed
 * destroy-editor event and launch the editor fresh.
 */
package com.dorderio.app.fragments.template

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeHolder
import com.dorderio.app.utilities.logEditorOpened
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.makeIntent
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toolbarActivity
import kotlin.jvm.internal.Ref

private class LoadEditorTask(
    private val previewOverrideUrl: String?,
    private val itemView: View?,
    private val actions: TemplateActions,
    private val position: Int,
    private val item: SizeHolder,
    private val usingCredit: Boolean,
    private val startAtPage: Int?,
    private val restrictedItem: RestrictedTemplate?,
    private val format: LayoutFormat?,
    private val project: Project?,
    private val blankTemplateOrGrid: Boolean,
    private val projectId: String?,
    private val folderId: Long,
    private val editorUrl: String,
    private val jsString: Ref.ObjectRef<String?>,
    private val skipViewer: Boolean
) {
   suspend fun run() {
       // An explicit override wins; otherwise the URL is asked of actions only when a view exists.
       val previewUrl = previewOverrideUrl ?: if (itemView != null)
            actions.previewUrlFor(itemView, position, item)
        else
            null

        // Without an explicit start page, the page index is the position minus the non-restricted items before it
        val previewUrlString = previewUrl?.toString() ?: if ((usingCredit && startAtPage != null || actions.hasRestrictedPages()) && restrictedItem != null) {
            // && binds tighter than ||, so credit use needs a start page while hasRestrictedPages
            // alone is enough. Example: startAtPage 2 gives page 1; with no start page, position 5
            // with two non-restricted items before it gives page 3.
            restrictedItem.pages[startAtPage?.minus(1) ?: (position - actions.items.subList(0, position).count { it !is RestrictedTemplate })].let { page ->
                page.buildUrlForProject(restrictedItem, format, project)
            }
        } else {
            (item as? DesignTemplate)?.getPreviewUrl(format, project)
        }

        // A blank size is only sent for DesignTemplate items picked as blank or grid, and only
        // when a format is known.
        val previewBlankSize = if (item is DesignTemplate && blankTemplateOrGrid && format != null)
            Size(format.width, format.height)
        else
            null
        // Template JSON is saved only on the CREATE flow, outside the generated-templates screen,
        // without credit, for a restricted item.
        val templateJsonToSave = if (!usingCredit && actions.fragment.screen != Screen.GENERATED_TEMPLATES && actions.pickTemplateFlow == PickTemplateFlow.CREATE && restrictedItem != null) restrictedItem.toJsonString() else null
        // Pages count from 1 when no start page is given.
        val start = startAtPage ?: 1
        // Same conditions as the template JSON, plus a non-null format.
        val formatJsonToSave = if (!usingCredit && restrictedItem != null && actions.fragment.screen != Screen.GENERATED_TEMPLATES && actions.pickTemplateFlow == PickTemplateFlow.CREATE && format != null) format.toJsonString() else null
        val params = actions.baseIntentParams(item, start, formatJsonToSave, templateJsonToSave)
        // Joins dataKey and position with an underscore, so each item's shared-element transition
        // name is unique within one dataKey.
        val editTransitionName = "${actions.dataKey}_${position}"

        // With no attached activity there is nothing to launch from, so run returns early.
        // argReopenAppOnFinish is true only when a projectId was passed in.
        val intent = actions.fragment.activity?.makeIntent(
            DesignEditorActivity::class.java,
            *(with(actions) { params.toPairs() } + listOf(
                "argProjectId" to (projectId ?: project?.serverId),
                "argFolderId" to folderId,
                "argUrlString" to editorUrl,
                "argPreviewUrl" to previewUrlString,
                "argPreviewBlankSize" to previewBlankSize?.toJsonString(),
                "argTransitionName" to editTransitionName,
                "argOnEditorLoadedJsStringToRun" to jsString.element,
                "argCreatedFromTemplate" to !skipViewer,
                "argKeepPageOrderOpen" to (!actions.isEditingProject() && previewBlankSize != null && actions.pickTemplateFlow == PickTemplateFlow.EDITOR_ADD_PAGE),
                "argReopenAppOnFinish" to  (projectId != null),
            ))
        ) ?: return

        if (actions.pickTemplateFlow == PickTemplateFlow.EDITOR_ADD_PAGE || actions.pickTemplateFlow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE)
            // The editor is reordered to front rather than stacked again, and the picker finishes
            // with RESULT_OK once the start call's callback runs.
            actions.fragment.toolbarActivity?.run {
                startActivityThen(intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) {
                    finishWithResult()
                }
            }
        else {
            // Tells any open editor to close before a new one opens.
            BusEvent("cmdDestroyEditor").postDelayed()
            logEditorOpened()

            if (skipViewer)
                // Without the viewer no result is awaited; otherwise request code 9100 tags the
                // returned result.
                actions.fragment.startActivity(intent, null)
            else
                actions.fragment.startActivityForResult(intent, 9100, null)
        }
    }

    companion object {
        /**
         * Sets RESULT_OK before finish so the caller receives it.
         */
        private fun ToolbarActivity.finishWithResult() {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
