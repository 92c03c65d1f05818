/*
 * Draws an editor action bar in Compose as a row in portrait or a column in landscape, with one
 * icon-and-label cell for each permitted action. EditorBottomBar reads visibility, orientation,
 * the selected action, permissions and page count from its state and passes them to Content, which
 * builds the cells. Each cell reports its position in root coordinates through onBounds whenever
 * it is laid out, and reports taps through onAction. The selection is not changed here, so the
 * caller must pass a new state to move the highlight. The PAGES cell also shows the page count as
 * a small badge beside its icon.
 */
package d1

import android.graphics.Rect
import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dorderio.businesscards.R
import com.dorderio.core.base.neutral
import com.dorderio.core.base.neutralSelected
import com.dorderio.core.util.toDisplayText
import app.ui.coreimage.CoreImage
import app.ui.coreimage.CoreImageParams
import app.ui.coretext.CoreText
import app.ui.coretext.CoreTextParams
import androidx.compose.foundation.clickable
import app.editor.state.EditorBottomBarState
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.PreviewTheme as PreviewDesygnerThemeContent
import kotlin.math.roundToInt
import androidx.appcompat.R as AppCompatR

/**
 * Character-count limit for labels. A full label at or above it may be swapped for its short form,
 * and it also decides whether the label gets one line or two.
 */
const val LABEL_MAX_LENGTH = 12

@Composable
fun Content(
    modifier: Modifier,
    isPortrait: Boolean,
    action: EditorBottomBarAction?,
    permissions: Map<EditorBottomBarAction, Boolean>,
    pages: Int = 0,
    onAction: (EditorBottomBarAction) -> Unit,
    onBounds: (EditorBottomBarAction, Rect) -> Unit,
) {
    // Cells appear in enum declaration order. An action with no entry in the map counts as not
    // permitted and gets no cell.
    EditorBottomBarAction.values().filter { permissions[it] ?: false }.map { barAction ->
        val selected = action == barAction
        val context = LocalContext.current

        // The same parent modifier (weight plus fill) goes on every cell, so each permitted action
        // gets an equal share of the bar.
        val actionModifier = modifier
            .onGloballyPositioned { coordinates ->
                // Report the action's bounds in root coordinates
                val position = coordinates.positionInRoot()
                // The root position is fractional pixels and is rounded to the nearest pixel, so
                // 10.6 becomes 11.
                val x = position.x.roundToInt()
                val y = position.y.roundToInt()

                // The Rect takes left, top, right and bottom, so right and bottom are position
                // plus size. A cell at (11, 200) sized 80×56 reports Rect(11, 200, 91, 256). The
                // callback can fire again on every layout pass.
                onBounds(
                    barAction,
                    Rect(x, y, coordinates.size.width + x, coordinates.size.height + y)
                )
            }
            .clickable { onAction(barAction) }

        Box(
            actionModifier,
            contentAlignment = if (isPortrait) Alignment.BottomCenter else Alignment.Center
        ) {
            val imageTint = if (selected) context.neutralSelected() else context.neutral()
            // This value is non-null only for PAGES, and it gates the badge below.
            val pagesAmount = if (barAction == EditorBottomBarAction.PAGES) pages else null

            // Fall back to the short label when the full one is too long
            var labelRes = barAction.labelResId
            // The short label is used only if the full one reaches the limit and the short one
            // stays under it. A 14-character full label with an 8-character short label uses the
            // short one. If the short label also has 12 or more characters, the full label is
            // kept.
            if (context.getString(barAction.labelResId).length >= LABEL_MAX_LENGTH &&
                barAction.labelResIdShort != null &&
                context.getString(barAction.labelResIdShort).length < LABEL_MAX_LENGTH
            ) {
                labelRes = barAction.labelResIdShort
            }

            Box(
                Modifier.fillMaxSize(),
                contentAlignment = if (isPortrait) Alignment.TopCenter else Alignment.Center
            ) {
                val pagesBadgeSize = 14.dp
                // For PAGES, the top padding grows by 2dp and the bottom padding shrinks by 2dp.
                // The total vertical padding is unchanged (24dp in both orientations), so the icon
                // keeps its size and only moves down.
                CoreImage(
                    modifier = Modifier.Companion
                        .height(48.dp)
                        .padding(
                            start = 12.dp,
                            top = (if (isPortrait) 8.dp else 4.dp) + if (barAction == EditorBottomBarAction.PAGES) 2.dp else 0.dp,
                            end = 12.dp,
                            bottom = (if (isPortrait) 16.dp else 20.dp) - if (barAction == EditorBottomBarAction.PAGES) 2.dp else 0.dp
                        ),
                    drawable = barAction.iconRes,
                    params = CoreImageParams(imageTint, ImageView.ScaleType.FIT_END)
                )

                if (pagesAmount != null) {
                    // The badge is forced to 14dp wide and its text is auto-sized between 4 and
                    // 12sp. That lets a count such as "100" fit, and it is shifted 2dp to the
                    // right.
                    CoreText(
                        modifier = Modifier.Companion
                            .requiredWidth(pagesBadgeSize)
                            .height(48.dp)
                            .absoluteOffset(x = 2.dp)
                            .padding(bottom = if (isPortrait) 9.dp else 16.dp),
                        text = pagesAmount.toString(),
                        params = CoreTextParams(
                            styleResId = AppCompatR.style.TextAppearance_AppCompat_Caption,
                            fontColor = imageTint,
                            maxLines = 1,
                            minTextSizeSp = 4,
                            maxTextSizeSp = 12
                        )
                    )
                }
            }

            // If the short label was chosen, it is passed as text run through toDisplayText and
            // textRes is null. Otherwise the resource id is passed and text is null. Labels under
            // the limit get one line, and longer ones may wrap to two.
            CoreText(
                modifier = Modifier.Companion
                    .padding(
                        start = if (isPortrait) 0.dp else 1.dp,
                        end = if (isPortrait) 0.dp else 1.dp,
                        bottom = if (isPortrait) 4.dp else 0.dp
                    )
                    .absoluteOffset(y = if (isPortrait) 0.dp else 20.dp),
                textRes = labelRes.takeUnless { barAction.labelResIdShort == it },
                text = if (barAction.labelResIdShort == labelRes) context.getString(labelRes).toDisplayText() else null,
                params = CoreTextParams(
                    styleResId = AppCompatR.style.TextAppearance_AppCompat_Caption,
                    fontColor = imageTint,
                    maxLines = if (context.getString(labelRes).length < LABEL_MAX_LENGTH) 1 else 2,
                    minTextSizeSp = 8,
                    maxTextSizeSp = 12
                )
            )
        }
    }
}

@Composable
fun EditorBottomBar(
    state: EditorBottomBarState,
    onAction: (EditorBottomBarAction) -> Unit = {},
    onBounds: (EditorBottomBarAction, Rect) -> Unit = { _, _ -> },
) {
    // When the bar is hidden, no cells are composed, so onBounds and onAction are never called.
    if (state.isVisible) {
        // This one dimension is the bar's height in portrait and its width in landscape.
        val h = dimensionResource(R.dimen.editor_bar_size)

        if (state.orientationPortrait) {
            Row(
                Modifier.Companion
                    .fillMaxWidth()
                    .height(h),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight is only available inside Row or Column scope, so it is built here and
                // then applied to every cell by Content.
                Content(
                    Modifier.Companion
                        .weight(1f)
                        .fillMaxHeight(),
                    true,
                    state.selected,
                    state.actionPermissions,
                    state.pagesAmount,
                    onAction,
                    onBounds
                )
            }
        } else {
            Column(
                Modifier
                    .fillMaxHeight()
                    .width(h),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // In landscape, each cell takes an equal share of the column height and the full
                // bar width.
                Content(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    false,
                    state.selected,
                    state.actionPermissions,
                    state.pagesAmount,
                    onAction,
                    onBounds
                )
            }
        }
    }
}

@Preview
@Composable
fun EditorBottomBarPreview() {
    // Every action is permitted, so the preview shows all cells.
    val actionsMap = EditorBottomBarAction.values().associateWith { true }

    PreviewDesygnerThemeContent {
        Column(Modifier.size(1000.dp)) {
            // The first bar is portrait with 100 pages and has its taps wired to toggleAction,
            // which replaces the local state with a copy that has the tapped action selected.
            var bottomBarState = EditorBottomBarState(
                orientationPortrait = true,
                pagesAmount = 100,
                actionPermissions = actionsMap
            )

            fun toggleAction(it: EditorBottomBarAction) {
                bottomBarState = bottomBarState.copy(selected = it)
            }

            EditorBottomBar(
                bottomBarState,
                ::toggleAction
            )

            Spacer(Modifier.height(10.dp))

            // The second bar is landscape with 99 pages and uses the default no-op callbacks.
            EditorBottomBar(
                EditorBottomBarState(orientationPortrait = false, pagesAmount = 99, actionPermissions = actionsMap)
            )
        }
    }
}
