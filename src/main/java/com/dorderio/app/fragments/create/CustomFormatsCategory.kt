/*
 * Looks up the repository section whose stringId is "CUSTOM_FORMATS".
 */
package com.dorderio.app.fragments.create

/**
 * Yields null when no section matches, and the first match if several share that id.
 */
suspend fun FormatOrder.customFormatsCategory() = formatsRepository.getSections().firstOrNull { it.stringId == "CUSTOM_FORMATS" }
