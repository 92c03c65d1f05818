/*
 * Applies placeholder sections to the activity with no company passed along.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholderGroup

internal fun TemplateAutomationActivity.applySectionsFallback(sections: List<TemplatePlaceholderGroup>) {
    setSections(sections, null)
}
