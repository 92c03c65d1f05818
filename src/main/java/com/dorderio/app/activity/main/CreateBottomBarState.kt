/*
 * Wraps its arguments in an EditorBottomBarState without changing any value.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import app.editor.state.EditorBottomBarState

suspend fun createBottomBarState(
    selectedIndex: Int,
    isPortraitOrientation: Boolean,
    isVisible: Boolean,
    actionStates: Map<EditorBottomBarAction, Boolean>,
    action: EditorBottomBarAction
): EditorBottomBarState = EditorBottomBarState(
    action,
    isPortraitOrientation,
    isVisible,
    selectedIndex,
    actionStates
)
