/*
 * Holds immutable editor top-bar state, with defaults giving a visible portrait bar with no
 * actions.
 */
package app.editor.state

import androidx.compose.runtime.Stable
import com.dorderio.app.ui.compose.editor.EditorTopBarActionItem as EditorTopBarAction

@Stable
data class EditorTopBarState(
    val isVisible: Boolean = true,
    val isPortraitOrientation: Boolean = true,
    val actions: List<EditorTopBarAction> = emptyList()
)
