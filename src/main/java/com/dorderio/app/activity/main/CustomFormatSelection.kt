/*
 * Turns a format chosen on a create screen into a new design on the server, then opens it in the
 * design editor. An implementing screen supplies its activity, a loading flag setter and a retry
 * policy. A format-selected bus event goes through onEventMainThread into createProjectFrom, which
 * posts the format to the company designs endpoint. On a 201 with a body, it caches the JSON,
 * files the project in the current folder and calls the given action. Failures show an alert or a
 * retry dialog, and a retry rechecks connectivity before posting the same params again.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.Size
import com.dorderio.app.model.cacheJsonObject
import com.dorderio.app.model.addProjectToFolder
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.firestarterMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.checkConnection
import com.dorderio.app.utilities.checkConnectivity
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.ensureConnected
import com.dorderio.app.utilities.isCustomFormatEnabled
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.parseProject
import com.dorderio.app.utilities.showAlert
import com.dorderio.app.utilities.showErrorAlert
import com.dorderio.app.utilities.showSignUpPrompt
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.businesscards.R
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.asToolbarActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.createRetryAlert
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toSizeString
import org.json.JSONException
import org.json.JSONObject

@Suppress("IMPLICIT_CAST_TO_ANY")
interface CustomFormatSelection {
    /**
     * Every UI step goes through asToolbarActivity with safe calls, so when no toolbar activity is
     * available those steps are skipped.
     */
    fun getActivity(): FragmentActivity?

    fun setProjectLoading(loading: Boolean)

    /**
     * When this returns true, a recoverable failure shows a plain connection alert instead of the
     * retry dialog.
     */
    fun canRetry(): Boolean

    @Throws(JSONException::class)
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdFormatSelected" -> {
                val activity = getActivity().asToolbarActivity()
                // Only react to selections made from this screen
                if (activity != null && event.id == activity.hashCode()) {
                    // Event data that is not a LayoutFormat throws ClassCastException here.
                    val selectedSize = event.data as LayoutFormat

                    if (isCustomFormatEnabled) {
                        // An id of 0 marks a format with no server id, so its width, height and
                        // unit are sent as custom_format; for example, id 12 sends {"format":12}.
                        val params = if (selectedSize.id != 0L)
                            newJsonObject().put("format", selectedSize.id)
                        else
                            JSONObject().put("custom_format", newJsonObject().put("width", selectedSize.width).put("height", selectedSize.height).put("unit", selectedSize.unit))

                        createProjectFrom(params) { project, projectId, projectFolderId ->
                            openDesignEditor(selectedSize, project, projectId, projectFolderId)
                        }
                    } else
                        getActivity().asToolbarActivity()?.showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away, {
                            // finishActivity does nothing unless the implementer is itself an
                            // Activity.
                            finishActivity()
                        })

                    // The selection is tracked whether or not custom formats are enabled.
                    trackFormatSelected(selectedSize)
                }
            }
        }
    }

    /**
     * Sends "custom" as the id for custom formats and "unknown" when the unit is null.
     */
    fun trackFormatSelected(format: LayoutFormat) {
        Analytics.logEvent("Selected create format", mapOf<String, String>(
            "id" to if (format.isCustom) "custom" else format.formatId.toString(),
            "width" to format.width.toString(),
            "height" to format.height.toString(),
            "unit" to (format.unit ?: "unknown")
        ))
    }

    /**
     * joParams is modified in place, and the same object is passed back in on retry; a second put
     * of "folder" overwrites the first.
     */
    fun createProjectFrom(
        joParams: JSONObject = newJsonObject(),
        action: (project: Project?, projectId: String, folderId: Long) -> Unit
    ) {
        val folderId = ProjectFolder.getCurrentFolderId()

        if (folderId != 0L)
            joParams.put("folder", folderId)

        getActivity().asToolbarActivity()?.showProgress(R.string.processing)

        val scope = getActivity().asToolbarActivity()?.lifecycleScope ?: return
        FirestarterK<JSONObject>(
            scope,
            endpoint = "brand/companies/${currentCompanyId()}/designs",
            params = joParams.toJsonRequestBody(),
            env = AppConfig.businessApiUrl,
            method = MethodType.POST,
            parseErrorResponse = true
        ) { resp ->
            if (resp.status == 201) {
                // A 201 with a null body falls through to the error handling below.
                val json = resp.result

                if (json != null) {
                    val projectId = json.getString("encoded_id")
                    // The project is marked createdWithoutOpening; parsing may yield null, and
                    // then nothing is cached or filed.
                    val project = json.parseProject(flags = 7)?.apply { createdWithoutOpening = true }

                    if (project != null) {
                        (AppConfig.businessApiUrl + "brand/companies/${currentCompanyId()}/designs/$projectId").cacheJsonObject(json)
                        addProjectToFolder(getActivity().asToolbarActivity(), project, folderId)
                    }

                    val activity = getActivity().asToolbarActivity()
                    if (activity != null && activity.isAlive())
                        // The action still runs with a null project as long as an id was read, and
                        // it runs only while the activity is alive.
                        action(project, projectId, folderId)

                    // Returning here keeps a successful response from reaching the error path.
                    return@FirestarterK
                }
            }

            // Error reporting runs only when checkConnection returns false for the activity.
            if (!getActivity().asToolbarActivity().checkConnection()) {
                val activity = getActivity().asToolbarActivity()
                if (activity != null && activity.isAlive()) {
                    // For example, status 500 gives the title "create_project_500".
                    val errorTitle = "create_project_${resp.status}"
                    val error = Exception("Could not create project with format ${joParams}: ${resp.status} - ${resp.result.toString().firestarterMessage}")
                    // logThrowable is passed 5 for recoverable failures and 6 otherwise.
                    logThrowable(if (resp.recoverable) 5 else 6, error)

                    if (resp.recoverable && canRetry()) {
                        getActivity().asToolbarActivity()?.showAlert(errorTitle, getStringRes(R.string.please_check_your_connection))
                    } else if (resp.recoverable) {
                        val alert = getActivity().asToolbarActivity()?.createRetryAlert(R.string.please_check_your_internet_connection_and_try_again) { builder ->
                            builder.positiveButton(R.string.retry) {
                                // The retry reuses the same params and action, so a successful
                                // retry ends in the original callback.
                                onRetryClicked(joParams, action, errorTitle)
                            }
                            // Cancel only dismisses the dialog; nothing is retried.
                            builder.setCancelButton { }
                        }
                        alert.showAlertDialog()
                    } else {
                        getActivity().asToolbarActivity()?.showErrorAlert(errorTitle, messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                    }
                }
            }
        }
    }

    /**
     * Starts the retry chain: show progress, check connectivity, ensure the connection, then post
     * the request again.
     */
    private fun onRetryClicked(
        params: JSONObject,
        action: (project: Project?, projectId: String, folderId: Long) -> Unit,
        errorTitle: String
    ) {
        getActivity().asToolbarActivity()?.showProgress(R.string.processing)
        getActivity().asToolbarActivity()?.checkConnectivity { connected ->
            onConnectionChecked(connected, params, action, errorTitle)
        }
    }

    private fun onConnectionChecked(
        connected: Boolean,
        params: JSONObject,
        action: (project: Project?, projectId: String, folderId: Long) -> Unit,
        errorTitle: String
    ) {
        if (connected) {
            // Only a true value reaches onConnectionVerified from here, and it is passed after
            // ensureConnected calls back.
            getActivity().asToolbarActivity()?.ensureConnected {
                onConnectionVerified(true, params, action, errorTitle)
            }
        } else {
            // With no connection, the user gets only a toast, and only while the activity is
            // alive.
            if (getActivity().asToolbarActivity()?.isAlive() == true)
                getActivity().asToolbarActivity().showToastRes(R.string.please_check_your_connection)
        }
    }

    private fun onConnectionVerified(
        connected: Boolean,
        params: JSONObject,
        action: (project: Project?, projectId: String, folderId: Long) -> Unit,
        errorTitle: String
    ) {
        // The loading flag is set before the request is posted again.
        setProjectLoading(true)

        if (connected) {
            createProjectFrom(params, action)
        } else {
            if (getActivity().asToolbarActivity()?.isAlive() == true)
                getActivity().asToolbarActivity()?.showAlert(errorTitle, getStringRes(R.string.please_check_your_connection))
        }
    }

    private fun finishActivity() {
        (this as? Activity)?.finish()
    }

    private fun openDesignEditor(
        selectedSize: LayoutFormat,
        project: Project?,
        projectId: String,
        projectFolderId: Long
    ) {
        // The cmdDestroyEditor event is posted through postDelayed before the new editor activity
        // starts.
        val editorClosedEvent = BusEvent("cmdDestroyEditor")
        editorClosedEvent.postDelayed()

        // The editor receives the encoded id, the project JSON (null if parsing failed), the
        // folder and a blank preview size built from the chosen width and height.
        getActivity().asToolbarActivity()?.let { context ->
            context.startActivity(createIntent(context, DesignEditorActivity::class.java,
                "argProjectId" to projectId,
                "argProject" to project?.toJson(),
                "argFolderId" to projectFolderId,
                "argPreviewBlankSize" to Size(selectedSize.width, selectedSize.height).toSizeString(),
                "argCreatedFromTemplate" to true,
                "argReopenAppOnFinish" to true
            ))
        }

        (this as? Activity)?.apply {
            // When the implementer is an Activity, it reports RESULT_OK and closes so the editor
            // takes its place.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
