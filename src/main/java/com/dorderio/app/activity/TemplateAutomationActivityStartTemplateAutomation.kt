/*
 * Starts template automation for this activity's folderId through TemplateAutomation.start.
 */
package com.dorderio.app.activity

import com.dorderio.app.utilities.TemplateAutomation

suspend fun TemplateAutomationActivity.startTemplateAutomation() {
    TemplateAutomation.start(this, folderId)
}
