package com.dorderio.app.viewmodel.qrcode

/**
 * Holds the display mode, validation state and optional message of a single field.
 */
data class FieldViewState(
        val mode: FieldViewMode = FieldViewMode.Initial,
        val validation: Validation = Validation.NONE,
        val fieldMessage: String? = null
)
