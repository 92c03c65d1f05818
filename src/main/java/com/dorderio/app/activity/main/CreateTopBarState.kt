/*
 * Builds an EditorTopBarState from the visibility flag, the enabled flag and the action list,
 * passed through in the same order.
 */
package com.dorderio.app.activity.main

import app.editor.state.EditorTopBarState
import com.dorderio.app.ui.compose.editor.EditorTopBarActionItem

suspend fun createTopBarState(
    isVisible: Boolean,
    isEnabled: Boolean,
    actions: List<EditorTopBarActionItem>
) = EditorTopBarState(
    isVisible,
    isEnabled,
    actions
)
