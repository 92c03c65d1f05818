/*
 * Shows a flag icon that opens a one-item report dropdown, with the menu's open state kept in the
 * view model. The caller passes the current flag: an icon click asks the view model to invert it,
 * a dismissal forces it closed, and choosing the item calls the view model's report handler.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.resources.Res
import app.resources.icFlagTriangular
import app.resources.report

import com.dorderio.multiplatform.feature.core.component.clickableArea

import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiGenerationViewModel

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun ReportResultComponent(
    viewModel: ImageAiGenerationViewModel,
    isReportExpanded: Boolean
) {
    // The clip comes before the click modifier so the click area is circular, and the trailing
    // 4.dp padding shrinks the drawn icon to 24.dp inside the 32.dp box.
    Icon(
        painter = painterResource(Res.drawable.icFlagTriangular),
        contentDescription = null,
        modifier = Modifier
            .padding(vertical = 12.dp)
            .size(32.dp)
            .clip(CircleShape)
            .clickableArea { onIconClick(viewModel, isReportExpanded) }
            .padding(4.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )

    // Visibility follows only the passed flag, and selecting the item does not close the menu
    // here.
    DropdownMenu(
        expanded = isReportExpanded,
        onDismissRequest = { onDismiss(viewModel) },
        content = {
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.report)) },
                onClick = viewModel::onReportButtonClick
            )
        }
    )
}

private fun onIconClick(viewModel: ImageAiGenerationViewModel, isReportExpanded: Boolean) {
    // The toggle uses the value from the last composition, so a passed false requests true.
    viewModel.setReportMenuExpanded(!isReportExpanded)
}

private fun onDismiss(viewModel: ImageAiGenerationViewModel) {
    // This sets false whatever the current value, so any dismissal the menu reports, such as a tap
    // outside it, always closes it.
    viewModel.setReportMenuExpanded(false)
}
