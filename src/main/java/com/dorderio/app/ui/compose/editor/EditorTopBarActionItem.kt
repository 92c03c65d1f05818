package com.dorderio.app.ui.compose.editor

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Immutable

/** One button of the editor's top bar. */
@Immutable
data class EditorTopBarActionItem(
    val type: EditorTopBarActionType,
    val enabled: Boolean,
    @DrawableRes val icon: Int,
    val label: String
)
