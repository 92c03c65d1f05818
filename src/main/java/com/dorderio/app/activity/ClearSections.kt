package com.dorderio.app.activity

/**
 * Drops the shown sections when the automation data has none, so no stale ones stay on screen.
 */
internal fun TemplateAutomationActivity.clearSections() {
    sections = null
    notifyDataSetChanged()
}
