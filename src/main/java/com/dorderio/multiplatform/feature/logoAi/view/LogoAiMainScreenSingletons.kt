/*
 * Holds shared composable lambdas for image and list slots: a loading indicator and an error
 * placeholder for Coil's SubcomposeAsyncImage, plus the content of an add-logo button placed
 * inside a Row. Each lambda is stored as an object property, so one instance is created and reused
 * wherever a caller passes it as a slot.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import app.resources.Res
import app.resources.add_logo
import app.resources.icStylePlaceholder as ic_style_placeholder

object LogoAiMainScreenSingletons {

    /**
     * The SubcomposeAsyncImageScope receiver provides align, which centres the spinner inside the
     * image bounds. wrapContentSize keeps the indicator at its own size instead of stretching it
     * to fill the image. The Loading state argument is not read.
     */
    val loadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .wrapContentSize()
                .padding(8.dp)
                .align(Alignment.Center),
            color = MaterialTheme.colorScheme.secondary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }

    /**
     * Shows a fixed 30dp placeholder centred in the image area whatever the failure is, because
     * the Error state argument is not read.
     */
    val errorIcon: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(
            modifier = Modifier
                .size(30.dp, 30.dp)
                .align(Alignment.Center)
        ) {
            // A null contentDescription marks the placeholder as decorative, so accessibility
            // services skip it.
            Icon(
                painter = painterResource(Res.drawable.ic_style_placeholder),
                modifier = Modifier
                    .size(30.dp)
                    .align(Alignment.Center),
                contentDescription = null,
            )
        }
    }

    /**
     * The RowScope receiver makes the caller's Row lay out the icon and label side by side. This
     * lambda handles no clicks, so the enclosing Row must supply them.
     */
    val addButton: @Composable RowScope.() -> Unit = {
        Modifier
            .padding(5.dp)
            .let {
                // The first 5dp padding sits outside the circular border and the second sits
                // inside it, leaving a 5dp gap between the ring and the plus icon.
                Icon(
                    modifier = it
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outline,
                            shape = CircleShape,
                        )
                        .padding(5.dp),
                    imageVector = Icons.Default.Add,
                    tint = MaterialTheme.colorScheme.onBackground,
                    contentDescription = ""
                )
            }
        Text(
            text = stringResource(Res.string.add_logo),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
