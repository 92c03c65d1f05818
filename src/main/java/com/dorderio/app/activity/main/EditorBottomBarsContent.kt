/*
 * Renders the editor's bottom bar as composable content for a ComposeView: invoking the object
 * with a Composer draws the bar from the current state value. A tap on an action toggles the
 * selection held in the activity's bottomBarState, opens the matching editor panel and reports a
 * tracking label. The bar also reports each action's bounds, which are stored in the activity's
 * bottomBarBounds map and later shifted to screen coordinates once the compose view has been laid
 * out.
 */
package com.dorderio.app.activity.main

import android.graphics.Rect
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import app.editor.state.EditorBottomBarState
import d1.EditorBottomBar as editorBottomBar
import kotlin.Function2

class EditorBottomBarsContent(
    private val state: State<EditorBottomBarState>,
    private val activity: EditorActivity,
    private val view: ComposeView,
) : Function2<Composer, Int, Unit> {
    @Composable
    fun BottomBars() {
        // Reading state.value inside the composable makes the bar recompose whenever that State
        // changes.
        editorBottomBar(
            state.value,
            { action -> selectBottomBarAction(activity, action) },
            { type, bounds -> storeBottomBarBounds(activity, view, type, bounds) },
        )
    }

    /**
     * Runs the bar on the composer it is given, passing the changed flags through untouched.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // A composable lambda is compiled to a (Composer, Int) function, so it can run on the given composer
        @Suppress("UNCHECKED_CAST")
        val content = (@Composable { BottomBars() }) as (Composer, Int) -> Unit
        content(composer, changed)
    }

    companion object {
        private fun storeBottomBarBounds(
            activity: EditorActivity,
            view: ComposeView,
            type: EditorBottomBarAction,
            bounds: Rect,
        ) {
            // The same Rect instance goes into the map before it is offset, so the stored entry
            // changes in place when the layout callback shifts it.
            activity.bottomBarBounds[type] = bounds

            view.onLaidOut {
                bounds.offsetBoundsOnScreen(this)
            }
        }

        // Moves the bounds from view coordinates to screen coordinates
        private fun Rect.offsetBoundsOnScreen(view: View) {
            // getLocationOnScreen fills the array with the view's x then y position on screen.
            val location = IntArray(2)
            view.getLocationOnScreen(location)

            offset(location[0], location[1])
        }

        private fun selectBottomBarAction(activity: EditorActivity, action: EditorBottomBarAction) {
            // Selecting the already selected action clears the selection
            var oldValue: EditorBottomBarAction?
            do {
                oldValue = activity.bottomBarState.value
            } while (!activity.bottomBarState.compareAndSet(oldValue,
                if (oldValue == action) null else action
            ))

            // The panel is opened for the tapped action even when the tap has just cleared the
            // selection.
            when (action) {
                EditorBottomBarAction.ELEMENTS -> activity.openElements()
                EditorBottomBarAction.IMAGES -> activity.openImages()
                EditorBottomBarAction.TEXT -> activity.openText()
                EditorBottomBarAction.QR -> activity.openQr()
                EditorBottomBarAction.VIDEOS -> activity.openVideos()
                EditorBottomBarAction.AUDIO -> activity.openAudio()
                EditorBottomBarAction.PAGES -> activity.openPages()
            }

            // The tracking label comes from the enum constant name, lowercased without regard to
            // the device locale and then passed through capitalizedIndependent, so QR is first
            // turned into qr.
            activity.trackBottomBarAction(action.name.toLowerCaseLocaleIndependent().capitalizedIndependent())
        }
    }
}
