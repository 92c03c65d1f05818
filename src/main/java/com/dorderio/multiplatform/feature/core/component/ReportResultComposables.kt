/*
 * Holds one shared composable lambda that shows the localized report-result string in the theme's
 * titleMedium style, ready to pass wherever composable content is expected.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.resources.Res
import app.resources.reportResult
import org.jetbrains.compose.resources.stringResource

object ReportResultComposables {
    val reportResultLambda = @Composable {
        Text(
            text = stringResource(Res.string.reportResult),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
