/*
 * Calls setMainProgressVisibility(0) on the order, then deleteDesign for the page.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.ProjectPage

suspend fun runPageDelete(
    order: PageOrder,
    item: ProjectPage,
) {
    order.setMainProgressVisibility(0)
    order.deleteDesign(item)
}
