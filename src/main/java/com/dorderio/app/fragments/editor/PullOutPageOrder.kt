/*
 * Page-order fragment shown as a pull-out panel. It reuses PageOrder's list and buttons but places
 * the current-page and pages areas side by side in landscape and stacks them in portrait. It hides
 * svOptions and republishes the buttons PageOrder made visible as element actions on the bus. It
 * then carries out the cmdElementActionSelected events that come back. Page deletion and
 * duplication are sent to the editor as JavaScript through cmdEditorRunJs.
 */
package com.dorderio.app.fragments.editor

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.ProjectPage
import com.dorderio.businesscards.R
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.alignParentBottom
import com.dorderio.core.util.alignParentTop
import com.dorderio.core.util.belowId
import com.dorderio.core.util.hasActiveView

class PullOutPageOrder : PageOrder() {

    override val pagingState: Screen = Screen.PULL_OUT_PAGE_ORDER

    val pageOrderUnlockedIcon by FragmentLazyView<View>(this, R.id.ivPageOrderUnlocked)

    fun isDrawerAvailable() = false

    val currentPageLayout by FragmentLazyView<View>(this, R.id.rlCurrentPage)

    val pagesLayout by FragmentLazyView<View>(this, R.id.rlPages)

    val rootLayout by FragmentLazyView<LinearLayout>(this, R.id.llRoot)
    val shadowView by FragmentLazyView<View>(this, R.id.vShadow)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // svOptions is hidden before super.onViewCreated2, so the base setup runs with the options
        // area already gone.
        requireView().findViewById<View>(R.id.svOptions).visibility = View.GONE
        super.onViewCreated2(savedInstanceState)
        (recyclerView.layoutParams as RelativeLayout.LayoutParams).apply {
            removeRule(RelativeLayout.ABOVE)
            alignParentBottom()
        }
        (pageOrderUnlockedIcon.layoutParams as RelativeLayout.LayoutParams).apply {
            removeRule(RelativeLayout.ABOVE)
            alignParentBottom()
        }

        applyOrientation()
    }

    /**
     * Called from onViewCreated2 with the current orientation and from onConfigurationChanged with
     * the new one. In landscape both areas get width 0 and full height; in portrait they get full
     * width and height 0. The zero side always follows the rootLayout orientation set below.
     */
    fun applyOrientation(landscape: Boolean = isLandscape()) {
        // The shadow shows only in landscape, where the list is placed below it.
        shadowView.visibility = if (landscape) View.VISIBLE else View.GONE

        val currentPageLayoutParams = currentPageLayout.layoutParams as LinearLayout.LayoutParams
        val pagesLayoutParams = pagesLayout.layoutParams as LinearLayout.LayoutParams
        val mainRecyclerViewLayoutParams = recyclerView.layoutParams as RelativeLayout.LayoutParams

        if (landscape) {
            currentPageLayoutParams.width = 0
            currentPageLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            pagesLayoutParams.width = 0
            pagesLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Each branch removes the rule the other branch adds, so repeated orientation changes
            // never leave BELOW and ALIGN_PARENT_TOP set together.
            mainRecyclerViewLayoutParams.run {
                removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                belowId(R.id.vShadow)
            }
        } else {
            currentPageLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            currentPageLayoutParams.height = 0
            pagesLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            pagesLayoutParams.height = 0
            mainRecyclerViewLayoutParams.run {
                removeRule(RelativeLayout.BELOW)
                alignParentTop()
            }
        }

        rootLayout.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        pagesLayout.requestLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Uses the orientation carried by newConfig and applies the layout before passing the
        // change on to super.
        applyOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        super.onConfigurationChanged(newConfig)
    }

    override fun onEventMainThread(event: BusEvent) {
        when {
            // Ignored while there is no active view. For this command event.data must be an
            // ElementActionType; action types without a page handler here go to PageOrder.
            event.command == "cmdElementActionSelected" && hasActiveView ->
                when (event.data as ElementActionType) {
                    ElementActionType.PageAdd -> onPageAdd()
                    ElementActionType.PageDelete -> onPageDelete()
                    ElementActionType.PageDuplicate -> onPageDuplicate()
                    ElementActionType.PageResize -> onPageResize()
                    ElementActionType.PageChangeTemplate -> onPageChangeTemplate()
                    ElementActionType.PageAnimation -> onPageAnimation()
                    else -> super.onEventMainThread(event)
                }
            else -> super.onEventMainThread(event)
        }
    }

    override fun updateButtons(userAction: Boolean, fromOnResume: Boolean) {
        super.updateButtons(userAction, fromOnResume)

        // One placeholder page element is shared by every action.
        val page = EditorElement("page", ElementType.page)
        val elementActions = mutableListOf<ElementAction>()

        // Actions keep the order add, delete, duplicate, resize, change template, animation, and
        // each is added only when PageOrder left its button visible.
        if (addButton.isVisible)
            elementActions += ElementAction(activity, ElementActionType.PageAdd, page)

        if (deleteButton.isVisible)
            elementActions += ElementAction(activity, ElementActionType.PageDelete, page)

        if (duplicateButton.isVisible)
            elementActions += ElementAction(activity, ElementActionType.PageDuplicate, page)

        if (resizeButton.isVisible)
            elementActions += ElementAction(activity, ElementActionType.PageResize, page)

        if (changeTemplateButton.isVisible)
            elementActions += ElementAction(
                activity,
                ElementActionType.PageChangeTemplate,
                page
            )

        if (animationButton.isVisible)
            elementActions += ElementAction(activity, ElementActionType.PageAnimation, page)

        // Not posted when called from onResume, when there is no active view or when the fragment
        // isn't resumed; consumed mirrors whether a user action caused the update.
        if (!fromOnResume && hasActiveView && isResumed)
            BusEvent("cmdShowElementActions", data = elementActions, consumed = userAction).postDelayed()
    }

    override fun deleteDesign(page: ProjectPage) {
        // The page id is inserted straight into the script, and silent and quiet are passed to the
        // remove call.
        BusEvent(
            "cmdEditorRunJs",
            "AppBridge.project.call('design', 'remove', {'design_id': ${page.pageId}, 'silent': true, 'quiet': true} );"
        ).postDelayed()
    }

    override fun duplicateDesign(page: ProjectPage) {
        BusEvent(
            "cmdEditorRunJs",
            "AppBridge.project.call('design', 'copy', {'design_id': ${page.pageId}} );"
        ).postDelayed()
    }

    override fun editAnimations(position: Int) {
        // Sends the position plus one, so the first page, position 0, is sent as 1.
        BusEvent("cmdShowAnimation", position + 1).postDelayed()
    }
}
