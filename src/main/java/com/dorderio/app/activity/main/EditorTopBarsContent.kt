/*
 * Renders the editor's top bar as composable content for a ComposeView, drawing it from the
 * current state value each time it composes. The bar gets three callbacks. One shows an item's
 * label as a toast on the view. One maps a tapped action onto an activity command and reports a
 * tracking label. The third stores each action's reported bounds in the activity's topBarBounds
 * map and shifts them to screen coordinates after the view is laid out. Unlike the bottom bar, no
 * selection state is kept here.
 */
package com.dorderio.app.activity.main

import android.graphics.Rect
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.ui.compose.editor.editorTopBar
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.showToastOnView
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import app.editor.state.EditorTopBarState
import com.dorderio.app.ui.compose.editor.EditorTopBarActionItem
import kotlin.Function2

class EditorTopBarsContent(
    private val state: State<EditorTopBarState>,
    private val view: ComposeView,
    private val activity: EditorActivity,
) : Function2<Composer, Int, Unit> {
    @Composable
    fun TopBars() {
        // Callback order matters: label toast, action selection, then bounds reporting.
        editorTopBar(
            state.value,
            { applyTopBarState(view, it) },
            { action -> selectTopBarAction(activity, action) },
            { type, bounds -> storeTopBarBounds(activity, view, type, bounds) },
        )
    }

    /**
     * Runs the bar on the composer it is given, forwarding the changed flags unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // A composable lambda is compiled to a (Composer, Int) function, so it can run on the given composer
        @Suppress("UNCHECKED_CAST")
        val content = (@Composable { TopBars() }) as (Composer, Int) -> Unit
        content(composer, changed)
    }

    companion object {

        /**
         * Only shows the item's label as a toast on the compose view; it does not call into the
         * activity.
         */
        private fun applyTopBarState(view: ComposeView, it: EditorTopBarActionItem) {
            view.showToastOnView(it.label)
        }

        private fun selectTopBarAction(activity: EditorActivity, action: EditorTopBarActionType) {
            // DOWNLOAD and SAVE lead to the same activity call, as do SHARE and DONE, so those
            // pairs behave alike here.
            when (action) {
                EditorTopBarActionType.ANIMATION -> activity.openAnimation()
                EditorTopBarActionType.LAYERS -> activity.openLayers()
                EditorTopBarActionType.UNDO -> activity.undo()
                EditorTopBarActionType.REDO -> activity.redo()
                EditorTopBarActionType.MORE -> activity.openMore()
                EditorTopBarActionType.PRINT -> activity.print()
                EditorTopBarActionType.DOWNLOAD, EditorTopBarActionType.SAVE -> activity.saveOrDownload()
                EditorTopBarActionType.SHARE, EditorTopBarActionType.DONE -> activity.shareOrDone()
            }

            // The label is built from the enum name, lowercased locale-independently then run
            // through capitalizedIndependent; UNDO starts as undo before capitalizing.
            activity.trackTopBarAction(action.name.toLowerCaseLocaleIndependent().capitalizedIndependent())
        }

        private fun storeTopBarBounds(
            activity: EditorActivity,
            view: ComposeView,
            type: EditorTopBarActionType,
            bounds: Rect,
        ) {
            // The Rect is stored before shifting, and offsetting mutates that same object, so the
            // map entry ends up in screen coordinates once layout has happened.
            activity.topBarBounds[type] = bounds

            view.onLaidOut {
                bounds.offsetTopBarBoundsOnScreen(this)
            }
        }

        // Moves the bounds from view coordinates to screen coordinates
        private fun Rect.offsetTopBarBoundsOnScreen(view: View) {
            // The array receives the view's on-screen x at index 0 and y at index 1.
            val location = IntArray(2)
            view.getLocationOnScreen(location)

            offset(location[0], location[1])
        }
    }
}
