/*
 * Private extension that passes the given size holders straight to setItems.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.SizeHolder

private fun TemplateSection.setRefreshedItems(items: List<SizeHolder>) {
    setItems(items)
}
