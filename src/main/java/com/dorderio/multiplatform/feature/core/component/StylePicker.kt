/*
 * Renders a horizontally scrolling row of selectable art-style tiles, led by a fixed tile whose
 * selection is represented by null. Selection is owned by the caller: the picker only reads
 * selectedStyle and reports taps through onStyleSelected, so highlighting changes only after the
 * caller passes the new value back in. anyStyleEnabled hides the heading, relabels the lead tile
 * and, together with isFluer(), decides whether unselected style tiles get an outline. Small
 * composable lambdas declared at the top supply the border, label colour and label backdrop that
 * the tiles share.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ai.config.ArtStyle
import app.platform.isFluer
import app.resources.Res
import app.resources.anyStyleOf
import app.resources.chooseAStyle
import app.resources.icMagicWand as ic_magic_wand
import app.resources.surpriseMe
import coil3.compose.SubcomposeAsyncImage
import com.dorderio.multiplatform.feature.core.component.clickableItem
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource

@Composable
fun StylePicker(
    modifier: Modifier = Modifier,
    showBackground: Boolean,
    anyStyleEnabled: Boolean,
    artStyles: List<ArtStyle>,
    selectedStyle: ArtStyle?,
    onStyleSelected: (ArtStyle?) -> Unit
) {
    // Side of every square tile and image; the lead column is 24.dp taller than this (124.dp) to
    // leave room for its label.
    val styleSize: Dp = 100.dp

    // Only the lead tile uses this; the style tiles choose their border with their own when below,
    // because they add a third, transparent case.
    val borderColor: @Composable (isSelected: Boolean) -> Color = { isSelected: Boolean ->
        if (isSelected) {
            MaterialTheme.colorScheme.secondary
        } else {
            MaterialTheme.colorScheme.outline
        }
    }

    // Label colour for both tile kinds: secondary marks the selected label, onSurface all others.
    val tintColor: @Composable (isSelected: Boolean) -> Color = { isSelected: Boolean ->
        if (isSelected) {
            MaterialTheme.colorScheme.secondary
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    }

    // Returns a Modifier rather than a colour so it can be appended with then; the rounded
    // background appears only when showBackground is true and the system is in light theme, and
    // otherwise the empty Modifier makes then a no-op.
    val backgroundColor: @Composable (show: Boolean) -> Modifier = { show: Boolean ->
        if (show && !isSystemInDarkTheme()) {
            Modifier
                .background(
                    color = MaterialTheme.colorScheme.background,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 4.dp)
        } else {
            Modifier
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading is shown only when anyStyleEnabled is false.
        if (!anyStyleEnabled) {
            Text(
                text = stringResource(Res.string.chooseAStyle),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The horizontal padding comes after horizontalScroll, so the 16.dp inset belongs to the
        // scrolled content and moves with it, while the vertical padding stays outside the scroll.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "Any Style" or "Surprise Me" column
            Column(
                modifier = Modifier
                    .width(styleSize)
                    .height(24.dp + styleSize),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The lead tile always has a white background, whatever the theme, and tapping it
                // reports null to the caller.
                Box(
                    modifier = Modifier
                        .size(styleSize)
                        .border(
                            width = 1.dp,
                            color = borderColor(
                                selectedStyle == null
                            ),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .clickableItem { onStyleSelected(null) },
                    contentAlignment = Alignment.Center
                ) {
                    val magicWandIcon = vectorResource(Res.drawable.ic_magic_wand)
                    // With a null selection the icon uses secondary; otherwise dark theme falls
                    // back to Black so the icon still contrasts with the white tile, and light
                    // theme uses onBackground.
                    Icon(
                        imageVector = magicWandIcon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (selectedStyle == null) {
                            MaterialTheme.colorScheme.secondary
                        } else if (isSystemInDarkTheme()) {
                            Color.Black
                        } else {
                            MaterialTheme.colorScheme.onBackground
                        }
                    )
                }
                // The lead label reads anyStyleOf when anyStyleEnabled is true and surpriseMe
                // otherwise; it is highlighted when selectedStyle is null.
                Text(
                    text = stringResource(
                        if (anyStyleEnabled) {
                            Res.string.anyStyleOf
                        } else {
                            Res.string.surpriseMe
                        }
                    ),
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .then(backgroundColor(showBackground)),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = tintColor(selectedStyle == null)
                    ),
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Read once before the loop and reused by every tile, both for the image base URL and
            // for the outline rule.
            val isFluerApp = isFluer()

            // List of style
            artStyles.forEach { artStyle ->
                val colImageUrl: String = "${artStyle.baseUrl(isFluerApp)}${artStyle.imgName}"
                // Matching is by id, so a different ArtStyle instance with the same id still
                // counts as selected; when selectedStyle is null, no style tile is selected.
                val isStyleSelected = selectedStyle != null && selectedStyle.id == artStyle.id
                Column(
                    modifier = Modifier.width(styleSize),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(styleSize)
                            .border(
                                width = 1.dp,
                                color = when {
                                    // The selected tile gets secondary. An unselected tile is
                                    // outlined only when anyStyleEnabled and isFluerApp are both
                                    // true; otherwise its border is transparent, so no frame is
                                    // visible.
                                    isStyleSelected -> MaterialTheme.colorScheme.secondary
                                    anyStyleEnabled && isFluerApp -> MaterialTheme.colorScheme.outline
                                    else -> Color.Transparent
                                },
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clip(RoundedCornerShape(12.dp))
                            .clickableItem { onStyleSelected(artStyle) },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The model is the baseUrl and imgName strings joined with nothing between
                        // them. While the image loads, an empty 100.dp box holds the space; if
                        // loading fails, the magic-wand icon is drawn in the box's default
                        // top-start position.
                        SubcomposeAsyncImage(
                            model = colImageUrl,
                            contentDescription = null,
                            modifier = Modifier.size(styleSize),
                            loading = {
                                Box(modifier = Modifier.size(100.dp))
                            },
                            error = {
                                Box(modifier = Modifier.size(100.dp)) {
                                    Icon(
                                        imageVector = vectorResource(Res.drawable.ic_magic_wand),
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onBackground
                                    )
                                }
                            },
                            alignment = Alignment.Center,
                        )
                    }
                    // The style name comes from a string resource held by the ArtStyle, and it is
                    // centred under the 100.dp tile because names can be wider or shorter than the
                    // tile.
                    Text(
                        text = stringResource(artStyle.name),
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .then(backgroundColor(showBackground)),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = tintColor(isStyleSelected)
                        ),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
