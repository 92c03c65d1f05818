package com.dorderio.multiplatform.feature.core.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.dorderio.businesscards.R
import com.dorderio.multiplatform.feature.core.component.CustomOutlinedButton
import com.dorderio.multiplatform.feature.core.component.CustomRoundedButton
import com.dorderio.multiplatform.feature.core.component.DefaultToolbarCloseButton
import com.dorderio.multiplatform.feature.core.component.ReportResultComponent
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiGenerationViewModel

/** The generation screen's toolbar: close (back to the prompt) and, while a result shows, the report flag. */
@Composable
internal fun toolbarActions(viewModel: ImageAiGenerationViewModel, resultImageVisible: Boolean, showReportButton: Boolean) {
    val reportExpanded by viewModel.reportMenuExpanded.collectAsState()
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        DefaultToolbarCloseButton(onClick = viewModel::popBack)
        if (resultImageVisible && showReportButton)
            ReportResultComponent(viewModel = viewModel, isReportExpanded = reportExpanded)
    }
}

/**
 * The image of the generation screen, [contentWidth] wide in the [screenHeight] aspect ratio: a progress circle while
 * the placeholder is up, the full image ([inputImagePreview]) once it loads, and the thumbnail ([inputImage]) when
 * the full image failed. The load results go back into the view model's image state.
 */
@Composable
internal fun generationScreen(
    viewModel: ImageAiGenerationViewModel,
    inputImagePreview: String?,
    inputImage: String?,
    failed: Boolean,
    showExtraTip: Boolean,
    restartEnabled: Boolean,
    showReportButton: Boolean,
    contentWidth: Dp,
    screenHeight: Float,
    placeholderVisible: Boolean,
    fallbackShown: Boolean,
    retried: Boolean,
    resultImageVisible: Boolean,
    highResolutionVisible: Boolean,
) {
    Box(modifier = Modifier.padding(vertical = 16.dp).width(contentWidth).aspectRatio(screenHeight), contentAlignment = Alignment.Center) {
        val highResolutionFailed = !highResolutionVisible && !placeholderVisible && !resultImageVisible
        val url = if (highResolutionFailed && !fallbackShown) inputImage else inputImagePreview
        if (!failed && url != null) {
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { viewModel.setImageState(resultVisible = true, highResolutionVisible = url == inputImagePreview) },
                onError = {
                    if (url == inputImagePreview) viewModel.setImageState(highResolutionFailed = true)
                    else viewModel.setImageState(thumbFailed = true)
                },
            )
        }
        if (placeholderVisible && !failed && !fallbackShown)
            CircularProgressIndicator(color = MaterialTheme.colorScheme.secondary)
    }
}

/** Shown while the image is being made: a progress bar, and after a while a word that it may take some time. */
@Composable
internal fun generationProcessActions(showExtraTip: Boolean, restartEnabled: Boolean) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), color = MaterialTheme.colorScheme.secondary)
        if (showExtraTip)
            Text(text = stringResource(R.string.this_may_take_a_while), style = MaterialTheme.typography.bodySmall)
    }
}

/** Shown with a result: use it (saved by the view model), or make another one. */
@Composable
internal fun generationResultActions(viewModel: ImageAiGenerationViewModel, showExtraTip: Boolean, showReportButton: Boolean, resultImageUrl: String) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        CustomRoundedButton(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), text = stringResource(R.string.use), enabled = resultImageUrl.isNotEmpty(),
            onClick = viewModel::save)
        CustomOutlinedButton(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), text = stringResource(R.string.retry), onClick = viewModel::regenerate)
    }
}

/** Shown when neither the image nor its thumbnail could be loaded: make it again, or go back to the prompt. */
@Composable
internal fun retryButton(viewModel: ImageAiGenerationViewModel, retryFromStart: Boolean) {
    CustomOutlinedButton(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), text = stringResource(R.string.retry),
        onClick = if (retryFromStart) viewModel::popBack else viewModel::regenerate)
}
