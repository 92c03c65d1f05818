/*
 * Opens the editor for a project id with the auto_create source, then posts the projects drawer
 * item and a delayed template automation success event, in that order.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BusEvent
import de.greenrobot.event.EventBus

fun openEditorAndNotify(context: Context, projectId: String, projectsDrawerItem: DrawerItem) {
    RedirectTarget.OPEN_EDITOR.redirect(context, projectId, "auto_create")
    EventBus.getDefault().post(projectsDrawerItem)
    BusEvent("cmdAutomationSuccess", projectId, extra = AutomationType.TEMPLATE).postDelayed()
}
