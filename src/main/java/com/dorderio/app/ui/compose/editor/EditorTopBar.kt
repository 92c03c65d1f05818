/*
 * Builds and draws the editor's action bar in Compose. buildTopBarActions turns action types into
 * items with an icon, a label and an enabled flag. editorTopBar sizes a Box for the orientation
 * and hands the state's items to actionContent, which splits them into start, center and end
 * groups. actionGroup lays each group out as a Row or a Column, and actionElements draws each
 * enabled item as a clickable icon and reports its on-screen bounds through onBounds. A tap sends
 * only the action type, while a long press sends the whole item.
 */
package com.dorderio.app.ui.compose.editor

import android.content.res.Resources
import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultIconColor
import com.dorderio.core.base.highlightIconColor
import com.dorderio.core.base.resourceString
import kotlin.math.roundToInt
import app.editor.state.EditorTopBarState

/**
 * Builds one item per entry in types, keeping the array's order; by default that is every
 * constant. When no Resources is passed, as in the preview, the label falls back to
 * labelRes.resourceString().
 */
fun buildTopBarActions(
    resources: Resources? = null,
    types: Array<EditorTopBarActionType> = EditorTopBarActionType.values()
): List<EditorTopBarActionItem> = types.map { type ->
    val (icon, labelRes) = when (type) {
        EditorTopBarActionType.UNDO -> R.drawable.ic_undo_24dp to R.string.undo
        EditorTopBarActionType.REDO -> R.drawable.ic_redo_24dp to R.string.redo
        EditorTopBarActionType.ANIMATION -> R.drawable.editor_animation to R.string.animations
        EditorTopBarActionType.LAYERS -> R.drawable.editor_layers to R.string.layers
        EditorTopBarActionType.DONE -> R.drawable.ic_done_outline_24dp to R.string.done
        EditorTopBarActionType.SAVE -> R.drawable.ic_save_24dp to R.string.save
        EditorTopBarActionType.SHARE -> R.drawable.editor_export to R.string.share
        EditorTopBarActionType.DOWNLOAD -> R.drawable.ic_file_download_24dp to R.string.download
        EditorTopBarActionType.PRINT -> R.drawable.ic_print_24dp to R.string.order_print
        EditorTopBarActionType.MORE -> R.drawable.ic_more_vert_24dp to R.string.more_options
    }

    EditorTopBarActionItem(
        type = type,
        // Undo and redo start out disabled
        enabled = type != EditorTopBarActionType.UNDO && type != EditorTopBarActionType.REDO,
        icon = icon,
        label = resources?.getString(labelRes) ?: labelRes.resourceString()
    )
}

@Composable
fun editorTopBar(
    state: EditorTopBarState,
    onAction: (EditorTopBarActionItem) -> Unit = ::ignoreAction,
    onActionType: (EditorTopBarActionType) -> Unit = ::ignoreActionType,
    onBounds: (EditorTopBarActionType, Rect) -> Unit = ::ignoreActionBounds
) {
    // This flag is passed down as actionContent's enabled parameter, where true means a horizontal
    // bar and false a vertical one.
    val portrait = state.isPortraitOrientation
    val barSize = dimensionResource(R.dimen.editor_bar_size)
    // In portrait the bar spans the full width at a fixed height; otherwise it spans the full
    // height at the same fixed width.
    val modifier = if (portrait) Modifier.fillMaxWidth().height(barSize) else Modifier.fillMaxHeight().width(barSize)

    Box(modifier) {
        actionContent(portrait, state.actions, onAction, onActionType, onBounds)
    }
}

@Composable
fun BoxScope.actionContent(
    enabled: Boolean,
    actions: List<EditorTopBarActionItem>,
    onAction: (EditorTopBarActionItem) -> Unit,
    onActionType: (EditorTopBarActionType) -> Unit,
    onBounds: (EditorTopBarActionType, Rect) -> Unit
) {
    // In a horizontal bar this margin becomes start padding for the start group; in a vertical bar
    // it becomes top padding.
    val margin = dimensionResource(R.dimen.editor_margin_to_back_button)

    // Start, center and end groups of the bar
    actionGroup(
        modifier = Modifier
            .wrapContentSize()
            .align(if (enabled) Alignment.CenterStart else Alignment.TopCenter)
            .padding(
                start = if (enabled) margin else 0.dp,
                top = if (enabled) 0.dp else margin
            ),
        enabled = enabled,
        actions = actions.filter { it.enabled && it.type in EditorTopBarActionType.startTypes() },
        onAction = onAction,
        onActionType = onActionType,
        onBounds = onBounds
    )

    // Unlike the start and end groups, this filter keeps disabled items, which actionElements
    // draws as blank Spacers, so the center group keeps its size while items are disabled.
    actionGroup(
        modifier = Modifier.wrapContentSize().align(Alignment.Center),
        enabled = enabled,
        actions = actions.filter { it.type in EditorTopBarActionType.centerTypes() },
        onAction = onAction,
        onActionType = onActionType,
        onBounds = onBounds
    )

    // Disabled items are dropped here, not drawn as gaps, and the group sits 4.dp in from the far
    // edge: the end in a horizontal bar, the bottom in a vertical one.
    actionGroup(
        modifier = Modifier
            .wrapContentSize()
            .align(if (enabled) Alignment.CenterEnd else Alignment.BottomCenter)
            .padding(end = if (enabled) 4.dp else 0.dp, bottom = if (enabled) 0.dp else 4.dp),
        enabled = enabled,
        actions = actions.filter { it.enabled && it.type in EditorTopBarActionType.endTypes() },
        onAction = onAction,
        onActionType = onActionType,
        onBounds = onBounds
    )
}

@Composable
fun actionGroup(
    modifier: Modifier,
    enabled: Boolean,
    actions: List<EditorTopBarActionItem>,
    onAction: (EditorTopBarActionItem) -> Unit,
    onActionType: (EditorTopBarActionType) -> Unit,
    onBounds: (EditorTopBarActionType, Rect) -> Unit
) {
    // Both branches pack the items from the start of the group and centre them across the bar's
    // thickness, so only the main axis changes with orientation.
    if (enabled) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            actionElements(true, actions, onAction, onActionType, onBounds)
        }
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            actionElements(false, actions, onAction, onActionType, onBounds)
        }
    }
}

@Composable
fun actionElements(
    horizontal: Boolean,
    actions: List<EditorTopBarActionItem>,
    onAction: (EditorTopBarActionItem) -> Unit,
    onActionType: (EditorTopBarActionType) -> Unit,
    onBounds: (EditorTopBarActionType, Rect) -> Unit
) {
    val context = LocalContext.current
    // The default tint is read once for the whole loop; highlighted items look up their own colour
    // per item.
    val onPrimary = context.defaultIconColor()

    for (item in actions) {
        // Each slot is 48.dp tall, and 44.dp wide in a horizontal bar or 48.dp in a vertical one.
        // A disabled item's Spacer uses the same size, so it holds its place.
        val modifier = Modifier
            .width(if (horizontal) 44.dp else 48.dp)
            .height(48.dp)

        if (item.enabled) {
            // Keyed on the callback and the item, so the same lambda is reused across
            // recompositions until either one changes.
            val onPositioned = remember(onBounds, item) {
                { coordinates: LayoutCoordinates -> reportActionBounds(onBounds, item, coordinates) }
            }
            val interactiveModifier = modifier.onGloballyPositioned(onPositioned)
            // A tap passes only the action type, whereas a long press passes the whole item.
            val onClick = remember(onActionType, item) { { invokeActionTypeCallback(onActionType, item) } }
            val onLongClick = remember(onAction, item) { { onAction(item) } }
            val actionModifier = interactiveModifier.actionClickable(true, onClick, onLongClick)
            // Highlighted action types use the highlight colour; all others use the default icon
            // colour.
            val iconTint = if (item.type.isHighlighted()) LocalContext.current.highlightIconColor() else onPrimary

            drawableIcon(actionModifier, item.icon, IconTint(iconTint))
        } else {
            Spacer(modifier)
        }
    }
}

/**
 * No-op defaults, so callers of editorTopBar can leave out any callback they do not need.
 */
fun ignoreAction(item: EditorTopBarActionItem) = Unit

fun ignoreActionType(type: EditorTopBarActionType) = Unit

fun ignoreActionBounds(type: EditorTopBarActionType, bounds: Rect) = Unit

// Reports the item's bounds in root coordinates
fun reportActionBounds(
    onBounds: (EditorTopBarActionType, Rect) -> Unit,
    item: EditorTopBarActionItem,
    coordinates: LayoutCoordinates
) {
    // The position is a float offset and is rounded, while the size is already in whole pixels.
    // For example, a position of (12.6, 0.4) with a size of 132 by 144 px gives Rect(13, 0, 145,
    // 144).
    val position = coordinates.positionInRoot()
    val left = position.x.roundToInt()
    val top = position.y.roundToInt()
    onBounds(
        item.type,
        Rect(left, top, left + coordinates.size.width, top + coordinates.size.height)
    )
}

/**
 * Hands the click handler only the type, so the tap path never sees the item's label or icon.
 */
fun invokeActionTypeCallback(
    onActionType: (EditorTopBarActionType) -> Unit,
    item: EditorTopBarActionItem
) = onActionType(item.type)

@Composable
@Preview
fun previewEditorTopBar() = PreviewTheme {
    editorTopBar(state = EditorTopBarState(actions = buildTopBarActions()))
}
