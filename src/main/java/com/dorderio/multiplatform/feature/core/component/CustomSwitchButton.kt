/*
 * Draws a two-option toggle as an outlined, rounded 56 dp pill holding two buttons, with the
 * selection state owned by the caller. CustomSwitchButton maps the single `selected` flag onto the
 * two CustomAnimatedButton calls as opposite `enabled` values. Each button reports its own side
 * back through onSelectedChange. CustomAnimatedButton turns `enabled` into a pair of colors and
 * eases the container between them over `duration` milliseconds. The toggle only moves when the
 * caller passes the new value back in as `selected`.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun CustomSwitchButton(
    modifier: Modifier = Modifier,
    leftText: String,
    leftIcon: DrawableResource?,
    rightText: String,
    rightIcon: DrawableResource?,
    selectedColor: Color,
    unselectedColor: Color,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit
) {
    // This 32 dp radius shapes only the outer border; the inner buttons round their own corners at
    // 24 dp.
    val borderShape = RoundedCornerShape(32.dp)

    Box(
        modifier = modifier
            .height(56.dp)
            .border(
                1.dp,
                MaterialTheme.colorScheme.outline,
                borderShape
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left side is active when `selected` is true. Tapping it always reports true,
            // even when it is already selected, so the callback can receive the same value twice
            // in a row.
            CustomAnimatedButton(
                text = leftText,
                enabled = selected,
                onClick = { onSelectedChange(true) },
                offContentColor = selectedColor,
                onContainerColor = selectedColor,
                onContentColor = unselectedColor,
                offContainerColor = Color.Transparent,
                duration = 500,
                icon = leftIcon
            )

            // This mirrors the left button: the right side is active when `selected` is false.
            // With these color arguments the active side gets a selectedColor fill with
            // unselectedColor text, and the other side a transparent fill with selectedColor text.
            CustomAnimatedButton(
                text = rightText,
                enabled = !selected,
                onClick = { onSelectedChange(false) },
                offContentColor = selectedColor,
                onContainerColor = selectedColor,
                onContentColor = unselectedColor,
                offContainerColor = Color.Transparent,
                duration = 500,
                icon = rightIcon
            )
        }
    }
}

/**
 * `enabled` here only chooses colors; the Button itself stays clickable either way.
 */
@Composable
fun CustomAnimatedButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    offContentColor: Color,
    onContainerColor: Color,
    onContentColor: Color,
    offContainerColor: Color = Color.Transparent,
    duration: Int,
    icon: DrawableResource?
) {
    // Only the container color is animated; the content color switches immediately
    val contentColor = if (enabled) onContentColor else offContentColor

    // Changing `enabled` starts a tween toward the new target. For example, with duration 500 a
    // change from selectedColor to Color.Transparent blends over half a second.
    val containerColor by animateColorAsState(
        if (enabled) onContainerColor else offContainerColor,
        animationSpec = tween(duration)
    )

    // Only containerColor is overridden here. The icon tint and text color are set explicitly from
    // contentColor instead of coming from the button's content color.
    Button(
        onClick = onClick,
        modifier = Modifier
            .height(56.dp)
            .padding(4.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor
        )
    ) {
        // A null icon simply leaves the image out.
        if (icon != null) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = contentColor
            )
        }
        // The 2 dp spacer is added even when there is no icon, so the text is still shifted 2 dp
        // in that case.
        Spacer(modifier = Modifier.width(2.dp))
        Text(
            text = text,
            fontSize = 16.sp,
            color = contentColor
        )
    }
}
