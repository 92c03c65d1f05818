/*
 * Holds immutable editor bottom-bar state, with defaults giving a visible portrait bar, no
 * selection, zero pages and no permissions.
 */
package app.editor.state

import androidx.compose.runtime.Stable
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction

@Stable
data class EditorBottomBarState(
    val selected: EditorBottomBarAction? = null,
    val isVisible: Boolean = true,
    val orientationPortrait: Boolean = true,
    val pagesAmount: Int = 0,
    val actionPermissions: Map<EditorBottomBarAction, Boolean> = emptyMap()
)
