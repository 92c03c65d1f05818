/*
 * Calls versionedEndpointsRepository.update once per distinct non-null companyId across all
 * sections.
 */
package com.dorderio.app.model

suspend fun FormatsRepository.preload(allFormatSections: List<FormatSection>) {
    for (brandKitId in allFormatSections.mapNotNullTo(mutableSetOf()) { it.companyId })
        versionedEndpointsRepository.update(brandKitId.toString())
}
