/*
 * Renders a titled, horizontally scrolling row of tappable cards, one per aspect ratio, each
 * showing a small outlined rectangle drawn in that ratio above its ratio label. The picker keeps
 * no selection state of its own: the caller passes selectedRatio and receives taps through
 * onRatioSelected. The highlight therefore moves only once the caller passes a new selectedRatio
 * back in. A card whose ratio equals selectedRatio gets the theme's secondary color on its card
 * border, its rectangle outline and its label.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.ai.config.AspectRatio

import org.jetbrains.compose.resources.stringResource

import app.resources.Res
import app.resources.aspect_ratio

import com.dorderio.multiplatform.feature.core.component.clickableItem

/**
 * A composable that displays a horizontal list of aspect ratio options.
 * Each ratio is shown with a border shaped and labeled according to its width and height.
 *
 * @param modifier Optional [Modifier] to style the container [Column].
 * @param aspectRatios A list of aspect ratios.
 * @param selectedRatio the selected aspect ratio
 * @param onRatioSelected Callback invoked when a ratio is selected.
 */
@Composable
fun AspectRatioPicker(
    modifier: Modifier = Modifier,
    aspectRatios: List<AspectRatio>,
    selectedRatio: AspectRatio,
    onRatioSelected: (AspectRatio) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = stringResource(Res.string.aspect_ratio),
            style = MaterialTheme.typography.headlineSmall
        )
        // The horizontal padding comes after horizontalScroll, so it insets the scrolled content
        // rather than the viewport. The first and last cards keep a 16dp margin at each scroll end
        // instead of being clipped at the screen edge.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cards follow list order. An empty list leaves just the title above an empty row. If
            // two entries are equal to selectedRatio, both are highlighted, because selection is
            // decided by equality and not by position.
            aspectRatios.forEach { ratio ->
                val rectangleSize = 20.dp
                // Twice rectangleSize gives 40dp, which becomes the fixed height of every card's
                // preview area.
                val maxDimension = rectangleSize * 2
                val cardHeight = maxDimension
                // Only the outer card border uses this color and the 12dp shape. The inner
                // rectangle declares its own values of the same names further down.
                val cardBorderColor = if (selectedRatio == ratio) {
                    MaterialTheme.colorScheme.secondary
                } else {
                    MaterialTheme.colorScheme.onBackground
                }
                val cardBorderShape = RoundedCornerShape(12.dp)

                Column(
                    modifier = Modifier
                        .width(100.dp)
                        .wrapContentHeight()
                        .border(
                            width = 1.dp,
                            color = cardBorderColor,
                            shape = cardBorderShape
                        )
                        .clip(cardBorderShape)
                        .clickableItem(
                            onClick = remember(onRatioSelected, ratio) {
                                {
                                    // The lambda is remembered with onRatioSelected and ratio as
                                    // keys. clickableItem gets the same instance across
                                    // recompositions until either key changes.
                                    onRatioSelected(ratio)
                                }
                            }
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The shorter side is pinned to rectangleSize and the longer side is scaled by
                    // the ratio of the two proportions.
                    val widthProportion = ratio.width
                    val heightProportion = ratio.height
                    val rectangleWidth: Dp
                    val rectangleHeight: Dp
                    // The longer side spans the proportional length, the shorter side stays at rectangleSize
                    if (widthProportion > heightProportion) {
                        // For 16:9 this gives a width of 20dp * 16 / 9 ≈ 35.6dp and a height of
                        // 20dp.
                        rectangleWidth = rectangleSize * widthProportion / heightProportion
                        rectangleHeight = rectangleSize
                    } else {
                        // Equal proportions such as 1:1 fall through to this branch and produce a
                        // 20dp square. A portrait ratio such as 9:16 gives a width of 20dp and a
                        // height of about 35.6dp.
                        rectangleWidth = rectangleSize
                        rectangleHeight = rectangleSize * heightProportion / widthProportion
                    }
                    val size = cardHeight
                    // These names shadow the card-level values. The color rule is the same, but
                    // the rectangle outline gets tighter 4dp corners.
                    val cardBorderColor = if (selectedRatio == ratio) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.onBackground
                    }
                    val cardBorderShape = RoundedCornerShape(4.dp)

                    // The preview box has a fixed 40dp height and centers the rectangle inside it.
                    // Labels in every card therefore start at the same vertical offset, whatever
                    // the rectangle's height.
                    Box(
                        modifier = Modifier.padding(top = 4.dp)
                            .wrapContentWidth()
                            .height(size),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .width(rectangleWidth)
                                .height(rectangleHeight)
                                .border(
                                    width = 1.dp,
                                    color = cardBorderColor,
                                    shape = cardBorderShape
                                )
                                .clip(cardBorderShape)
                        )
                    }
                    // When unselected, the label uses onSurface, while both borders fall back to
                    // onBackground.
                    Text(
                        modifier = Modifier.padding(vertical = 8.dp),
                        text = ratio.toRatioString(),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = if (selectedRatio == ratio) {
                                MaterialTheme.colorScheme.secondary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            }
                        )
                    )
                }
            }
        }
    }
}
