/*
 * Shows a dialog listing the actions available for one project, and lets the user rename the
 * project inline. onCreate reads the project, restrictions and editor page from the fragment
 * arguments, and it must run before the list or views are built because project is lateinit.
 * Clicking an option posts a "cmdExecuteAction" bus event and dismisses the dialog. A click made
 * while a rename PATCH is in flight is parked in selectedAction and replayed by the request
 * callback. The visibility of progressView serves as the busy flag that the click handler and the
 * rename listener share.
 */
package com.dorderio.app.widget

import androidx.lifecycle.lifecycleScope
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.dorderio.app.Dorderio
import com.dorderio.app.ApiEnvironment
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Format
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.allows
import com.dorderio.app.utilities.canEditPdf
import com.dorderio.app.utilities.canOrderPrintProof
import com.dorderio.app.utilities.canSchedule
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.isProPlusUser
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toastError
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.FragmentViewLazy
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.clearFocusOnDone
import com.dorderio.core.util.fragmentId
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setVisibilityAnimated
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.startActivity
import com.dorderio.core.util.textString
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import java.net.HttpURLConnection

class ProjectOptions : OptionsDialogFragment<Action>() {
    lateinit var project: Project
    var restrictedTemplate: RestrictedTemplate? = null
    /**
     * Null means the project has restrictions but none were passed in; an empty object stands for
     * no restrictions. It is forwarded as a string with every executed action.
     */
    var restrictions: JSONObject? = null
    /**
     * A value above 0 means the dialog was opened from the editor, which switches the
     * hiddenInEditor/hiddenOutsideEditor filter and the isAvailable flag.
     */
    var currentPage = 0

    private val nameField: EditText? by FragmentViewLazy(this, R.id.etProjectName, true)
    private val nameLayout: TextInputLayout? by FragmentViewLazy(this, R.id.tilName, true)
    private val progressView: View? by FragmentViewLazy(this, R.id.progress, true)

    /**
     * Holds only the last option clicked during a rename; the rename callback runs it and then
     * clears it.
     */
    private var selectedAction: Action? = null

    /**
     * CHANGE_TEMPLATE passes in three cases: the project is unrestricted; a restricted template
     * exists and page reordering is allowed; or adding pages is allowed and the editor sits past
     * the template's pages. For example, with a 3-page template, currentPage 4 and
     * "function_add_page" allowed, the option shows; at page 2 without page-order permission it is
     * hidden.
     */
    override fun getItemsOrNull(): List<Action> =
        Action.values().filter {
            (if (currentPage > 0) !it.hiddenInEditor else !it.hiddenOutsideEditor) &&
                    it.isAvailable(project, restrictions, currentPage > 0) &&
                    (
                            it != Action.CHANGE_TEMPLATE ||
                                    (
                                            !project.hasRestrictions ||
                                                    (
                                                            restrictedTemplate != null &&
                                                                    restrictions?.allows("function_change_page_order") == true
                                                            ) ||
                                                            (
                                                                    restrictions?.allows("function_add_page") == true &&
                                                                            restrictedTemplate?.let { currentPage > it.pages.size } == true
                                                                    )
                                                    )
                                    )
                }

    fun getProjectTitle(): String = project.title

    override fun getLayoutResId(viewType: Int) =
        if (viewType == VIEW_TYPE_LOCKED) R.layout.item_locked_option else super.getLayoutResId(viewType)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to an empty Project so that the lateinit field is always
        // set.
        project = arguments?.toProject() ?: Project()
        restrictedTemplate = arguments?.getJsonExtra<RestrictedTemplate>("argRestrictedTemplate")
        // Only a restricted project without passed restrictions ends up with null here.
        restrictions = arguments?.getString("argRestrictions")?.let { JSONObject(it) }
            ?: if (!project.hasRestrictions) jsonObject() else null
        // Bundle.getInt yields 0 for a missing key, so the elvis only applies when there are no
        // arguments at all.
        currentPage = arguments?.getInt("argEditorCurrentPage") ?: currentPage
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        projects.textField.projectName.set(nameField)

        recyclerView.setPaddingBottom(dpToPx(8))

        if (project.canEditTitle) {
            nameLayout?.counterMaxLength = 255
            // The counter appears only once the text reaches the limit: 254 characters show no
            // counter, 255 do.
            nameField?.onTextChanged { s, _, _, _ ->
                nameLayout?.isCounterEnabled = s.length >= (nameLayout?.counterMaxLength ?: 0)
            }

            nameField?.setText(getProjectTitle())
            // Focus is cleared before the focus listener is attached, so filling in the current
            // title never triggers a rename.
            nameField?.clearFocus()
            nameField?.clearFocusOnDone()

            // Rename the project on the server once the name field loses focus
            nameField?.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val title = nameField?.textString

                    // A rename is sent only when the title fits the 255 limit, differs from the
                    // saved title and no other request is running. A counter limit of 0 (no
                    // layout) rejects every non-empty title.
                    if (
                        title != null &&
                        title.length <= (nameLayout?.counterMaxLength ?: 0) &&
                        title != project.title &&
                        progressView?.visibility != View.VISIBLE
                    ) {
                        hideKeyboard(v)
                        progressView?.setVisibilityAnimated(View.VISIBLE)

                        val params = jsonObject().put("name", title)
                        // The PATCH target is the design under the current company, e.g. company
                        // "c1" and design "d9" give brand/companies/c1/designs/d9.
                        val url = "brand/companies/%1\$s/designs/%2\$s".format(companyId(), project.designId)
                        val body = params.toJsonBody()
                        val env = ApiEnvironment.current()
                        val type = MethodType.PATCH

                        FirestarterK<JSONObject>(scope = lifecycleScope, endpoint = url, params = body, env = env, method = type) { result ->
                            if (result.status == HttpURLConnection.HTTP_OK) {
                                // The local title and caches change only after the server returns
                                // 200.
                                project.title = title
                                updateProjectInCaches(activity, project)
                                activity.showToastRes(R.string.finished)
                            } else {
                                toastError()
                            }

                            progressView?.setVisibilityAnimated(View.GONE)
                            // Resetting the field to project.title reverts the text to the old
                            // name when the request failed.
                            nameField?.setText(project.title)
                            // Run the option that was picked while the rename was in progress
                            selectedAction?.let {
                                // SETTINGS opens the settings screen directly with the updated
                                // project instead of going through the bus, so it carries the new
                                // title.
                                if (it == Action.SETTINGS)
                                    startActivity<ProjectSettingsActivity>("argProject" to project.toJsonString())
                                else
                                    BusEvent(
                                        "cmdExecuteAction",
                                        restrictions?.toString(),
                                        fragmentId.toInt(),
                                        data = it
                                    ).post()
                                // The dialog closes only when a parked action was run; a plain
                                // rename leaves it open.
                                dismiss()
                            }
                            selectedAction = null
                        }
                    }
                }
            }
        } else {
            // When the title can't be edited, the static title is shown instead of the input
            // field.
            titleView?.visibility = View.VISIBLE
            nameField?.visibility = View.GONE
        }
    }

    // Options that need an upgrade get the locked row layout
    override fun getItemViewType(position: Int): Int {
        // Returns VIEW_TYPE_LOCKED when an upgrade gate applies: scheduling not permitted, proof
        // ordering locked for non-PDFs, PDF editing not permitted, merging locked for non-PDFs, or
        // download/share/convert with a locked export on a non-PDF. The pro checks are lazy, so
        // they only run when a Format or export test reaches them.
        val item = items[position]
        val proUser = lazy { isProUser() }
        val proPlusUser = lazy { isProPlusUser() }
        var returnType = 0
        if (
            item == Action.SCHEDULE &&
            !canSchedule()
            ||

            item == Action.ORDER_PRINT &&
                    !project.isPdf && !canOrderPrintProof() &&
                    Dorderio.pushData?.optJSONObject("export")?.optBoolean("lock_proof") == true &&
                    Format.PDF.isLocked(project.formats, Format.PDF.printFeature, true, proUser.value, proPlusUser.value)
            ||
            (item == Action.EDIT &&
                    project.isPdf &&
                    !canEditPdf())
            ||
            item == Action.MERGE &&
            !project.isPdf &&
            Format.PDF.isLocked(project.formats, Format.PDF.mergeFeature, true, proUser.value, proPlusUser.value)
            ||
            ((item == Action.DOWNLOAD || item == Action.SHARE || item == Action.CONVERT) &&
            (!project.isPdf && project.isExportLocked(proUser, proPlusUser)))
        ) returnType = VIEW_TYPE_LOCKED
        return returnType
    }

    override fun onItemClick(v: View, position: Int) {
        // The action is read again after the analytics call, and both reads index the same
        // position.
        val action = items[position]
        Analytics.logEvent("Project option clicked", mapOf("option" to action.analyticsName))
        // Clearing focus here fires the rename listener first, so a pending edit starts its
        // request before the visibility check below.
        nameField?.clearFocus()

        // While a request runs, the click is parked for the rename callback instead of executing
        // now.
        if (progressView?.visibility == View.VISIBLE) {
            selectedAction = items[position]
        } else {
            BusEvent(
                "cmdExecuteAction",
                restrictions?.toString(),
                fragmentId.toInt(),
                data = action
            ).post()
            // INVALIDATE_SESSION keeps the dialog open after posting.
            if (action != Action.INVALIDATE_SESSION) dismiss()
        }
    }

    /**
     * After a pro unlock, the list is reloaded so that items and their locked row types are
     * computed again.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> reloadAndNotify()
        }
    }

    override val name = "Project Options"

    override val layoutRes = R.layout.dialog_project_options

    companion object {
        /**
         * Distinct from the default type 0 that getItemViewType returns for unlocked rows.
         */
        const val VIEW_TYPE_LOCKED = 1
    }
}
