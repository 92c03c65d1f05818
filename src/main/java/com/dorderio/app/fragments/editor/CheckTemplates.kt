/*
 * Delay-posts the restricted template on the bus; does nothing when null.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.BusEvent

fun PageOrder.checkTemplates() {
    if (restrictedTemplate != null) {
        BusEvent("cmdRestrictedTemplateLoaded", restrictedTemplate).postDelayed()
    }
}
