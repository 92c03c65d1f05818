package com.dorderio.app.activity.main

import app.editor.state.EditorTopBarState
import toolbar.ToolbarAction

/**
 * Passes the three values through in the same order.
 */
suspend fun createTopBarState(
    isVisible: Boolean,
    isEnabled: Boolean,
    actions: List<ToolbarAction>
) = EditorTopBarState(
    isVisible,
    isEnabled,
    actions
)
