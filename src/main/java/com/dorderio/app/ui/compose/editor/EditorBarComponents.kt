package com.dorderio.app.ui.compose.editor

import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** The colour an icon is tinted with, as an ARGB int. */
@Immutable
data class IconTint(val color: Int)

/** A 24 dp drawable icon, centred in [modifier] and tinted with [tint]. */
@Composable
fun drawableIcon(modifier: Modifier, @DrawableRes icon: Int, tint: IconTint) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(Color(tint.color))
        )
    }
}

/** Click and long click on a bar action, both only while [enabled]. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.actionClickable(enabled: Boolean, onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    combinedClickable(enabled = enabled, onLongClick = onLongClick, onClick = onClick)

/** The theme the bar previews render in. */
@Composable
fun PreviewTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
