package com.dorderio.app.model

/**
 * Caches the sections under the "dorderio" key only when a list comes back; null is returned
 * uncached.
 */
suspend fun FormatsRepository.fetchRootIndustriesAsSections(): List<FormatSection>? =
    getRootIndustriesAsSections()?.also { storeFormats(it, "dorderio") }
