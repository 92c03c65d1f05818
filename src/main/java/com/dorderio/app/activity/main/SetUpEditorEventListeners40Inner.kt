/*
 * Replaces the editor's shown element actions with the given list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

suspend fun applyElementActions(activity: DesignEditorActivity, elementActions: List<ElementAction>) =
    activity.setItems(elementActions)
