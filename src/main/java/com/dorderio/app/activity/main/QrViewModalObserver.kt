/*
 * Opens color pickers for QR code styling in response to view-state changes. onQrViewStateChanged
 * compares the requested modal with the one recorded in the caller-held ref. It opens a picker and
 * refreshes modal and overlay state only when these differ, then records the new value so an
 * unchanged state never reopens it. A chosen color reaches the view model through the callbacks,
 * where 0 becomes white for the background or black for the code.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import com.dorderio.app.model.ElementType
import com.dorderio.app.viewmodel.qrcode.QrViewModal
import com.dorderio.app.viewmodel.qrcode.QrViewState
import kotlin.jvm.internal.Ref

fun setBackgroundColorCallback(
editorActivity: DesignEditorActivity,
color: Int
) = editorActivity.setBackgroundColor(color)

fun setCodeColorCallback(
editorActivity: DesignEditorActivity,
color: Int
) = editorActivity.setCodeColor(color)

private fun DesignEditorActivity.setBackgroundColor(
color: Int
) = qrViewModel.updateBackgroundColor(if (color == 0) Color.WHITE else color)

private fun DesignEditorActivity.setCodeColor(
color: Int
) = qrViewModel.updateCodeColor(if (color == 0) Color.BLACK else color)

fun DesignEditorActivity.onQrViewStateChanged(
state: QrViewState,
modalShown: Ref.ObjectRef<QrViewModal?>
) {
if (state.showModal != modalShown.element) {
when (state.showModal) {
QrViewModal.BackgroundColorPicker -> {
val selectedBackgroundColor = qrViewModel.backgroundColor ?: Color.WHITE
showColorPicker(
selectedBackgroundColor,
ElementType.qrCode,
null,
callback = { setBackgroundColorCallback(this, it) }
)
}

QrViewModal.CodeColorPicker -> {
val selectedCodeColor = qrViewModel.codeColor ?: Color.BLACK
showColorPicker(
selectedCodeColor,
ElementType.qrCode,
null,
callback = { setCodeColorCallback(this, it) }
)
}

else -> {}
}
// Runs on every change, including changes to states that open no picker.
refreshModalState(true)
refreshOverlayState(true)
}
modalShown.element = state.showModal
}
