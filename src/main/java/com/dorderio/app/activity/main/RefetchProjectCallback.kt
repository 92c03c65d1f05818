/*
 * Applies a refetched project to the editor, updates the UI and the caches, asks a ready web view
 * to refresh its page info, and then may run the follow-up action.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCaches

suspend fun DesignEditorActivity.refetchProjectCallback(project: Project?, alwaysProceed: Boolean, andDo: () -> Unit) {
    DesignEditorActivity.updateProject(this, project)

    if (project != null) {
        projectContent = project.content()
        intent?.putExtra("argProject", project.toJson())
    }

    // Read before the flag is reset, because the needsRefresh check below needs the earlier value.
    val wasRefreshing = isRefreshingProject
    isRefreshingProject = false

    if (project != null) {
        // needsRefresh is cleared only when no refresh was in progress and the editor had already
        // loaded.
        if (!wasRefreshing && editorLoaded)
            needsRefresh = false

        refreshProjectUi()

        updateProjectInCaches(this, project, fromInsideEditor = true)
    }

    if (editorReady || previewReady)
        currentWebView()?.run { executeJs("AppBridge.project.call('refresh_page_info')") }

    // With a null project, andDo still runs if alwaysProceed is set or a project is already
    // loaded.
    if (alwaysProceed || loadedProject != null)
        andDo()
}
