package com.dorderio.app.fragments.template

import com.dorderio.core.util.hasActiveView

/**
 * Ignores its message argument and returns the result of hasActiveView for this receiver.
 */
private suspend fun GeneratedTemplates.isTemplatesViewActive(message: String?) =
        hasActiveView()
