/*
 * Fetches a project by id, opens it in the editor, then posts the projects drawer item and a
 * delayed template automation success event. A null fetch opens the editor with the id alone.
 * Otherwise the project goes through updateProject with event downloads and font additions turned
 * off. For editable projects, the template's permissions for usageCompanyId are requested first,
 * and a non-null result is posted as a restrictions event keyed by templateId.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.MethodType
import de.greenrobot.event.EventBus
import org.json.JSONObject

suspend fun handleAutoCreationProject(projectId: String, context: Context, projectsDrawerItem: DrawerItem) {
    val project = Dorderio.designRepository.api.fetchProject(projectId)
    // Without a project, the redirect gets no project object, yet the same drawer and success
    // posts follow.
    if (project == null) {
        RedirectTarget.OPEN_EDITOR.redirect(context, projectId, "auto_create")
        EventBus.getDefault().post(projectsDrawerItem)
        BusEvent("cmdAutomationSuccess", projectId, extra = AutomationType.TEMPLATE).postDelayed()
        return
    }

    updateProject(context, project, project.duration, downloadEvents = false, addFontsToProjectAndReturnNewOnes = false)

    // Projects that are not editable skip the permission request.
    if (!project.isEditable) {
        RedirectTarget.OPEN_EDITOR.redirect(context, projectId, "auto_create", project = project)
        EventBus.getDefault().post(projectsDrawerItem)
        BusEvent("cmdAutomationSuccess", projectId, extra = AutomationType.TEMPLATE).postDelayed()
        return
    }

    // Load the template's permissions for the current company before opening the editor
    Dorderio.repository.sendRequest<JSONObject>("brand/companies/${usageCompanyId}/templates/${project.templateId}/templatepermissions/me", env = AppConfig.businessApiUrl, method = MethodType.GET, doNotAppendCredentials = AppConfig.businessApiUrl.let {
        // No credentials are sent when the business URL matches one of the static hosts or the
        // static host is in use.
        it == "https://static.app.example/assets/" || it == AppConfig.staticUrl || it == AppConfig.s3Url || useStaticHost()
    }).also { (result) ->
        if (result != null)
            // A null result posts nothing, and the editor still opens below.
            BusEvent("cmdRestrictionsLoaded", payload = result, id = project.templateId).postDelayed()
    }

    RedirectTarget.OPEN_EDITOR.redirect(context, projectId, "auto_create", project = project)
    EventBus.getDefault().post(projectsDrawerItem)
    BusEvent("cmdAutomationSuccess", projectId, extra = AutomationType.TEMPLATE).postDelayed()
}
