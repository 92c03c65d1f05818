/*
 * Posts restrictions as a delayed bus event with the template id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.BusEvent

fun PageOrder.checkRestrictions() {
    BusEvent("cmdRestrictionsLoaded", payload = restrictions, id = project.templateId).postDelayed()
}
