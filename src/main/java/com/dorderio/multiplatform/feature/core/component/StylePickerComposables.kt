/*
 * Supplies slot lambdas for a Coil subcompose async image: the loading slot draws nothing, and the
 * error slot shows a placeholder icon. Because they are stored once in an object, every caller
 * reuses the same lambda instances.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.resources.Res
import app.resources.icStylePlaceholder as icStylePlaceholderResource
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import org.jetbrains.compose.resources.painterResource

object StylePickerComposables {
    val loadingLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { }
    val errorLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(
            modifier = Modifier.size(25.dp, 25.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The icon's own align modifier centers it, overriding the box's TopStart alignment,
            // so the 24 dp icon sits centered in the 25 dp box.
            Icon(
                painter = painterResource(Res.drawable.icStylePlaceholderResource),
                contentDescription = null,
                modifier = Modifier.size(24.dp).align(Alignment.Center)
            )
        }
    }
}
