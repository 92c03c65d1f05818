/*
 * Forwards each checked-state change of an export option button, together with the state captured
 * at construction, to ExportOptions.onExportOptionCheckedChanged. The changed flag is a
 * Ref.BooleanRef, so a write made during handling is visible to whoever created the listener. The
 * size and quality views stay lazy until the handler reads them.
 */
package com.dorderio.app.fragments

import android.widget.CompoundButton
import android.widget.TextView
import com.dorderio.app.utilities.ExportFormat
import kotlin.jvm.internal.Ref

class ExportOptionCheckListener(
    private val hasVideo: Boolean,
    private val hasImage: Boolean,
    private val options: ExportOptions,
    private val selectedFormats: Set<ExportFormat>,
    private val changed: Ref.BooleanRef,
    private val formatMap: Map<ExportFormat, TextView>,
    private val sizeLazy: Lazy<TextView?>,
    private val qualityLazy: Lazy<TextView?>
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        ExportOptions.onExportOptionCheckedChanged(
            hasVideo, hasImage, options, selectedFormats, changed, formatMap, sizeLazy, qualityLazy, button, isChecked
        )
    }
}
