/*
 * Refreshes this holder's field views from stored assets. It fetches assets for the given keys,
 * keeps fields whose first user detail is non-empty, matches any current query and has an asset,
 * then fills the field views in order. The holder shows as updating for the whole run, and a null
 * fetch stops early.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitField

internal suspend fun BrandKitElementsWithPlaceholders<*>.FieldsViewHolder.updateFields(
    fragment: BrandKitElementsWithPlaceholders<*>,
    allKeys: List<String>
) {
    setUpdating(true)

    val assets = fragment.repository.getAssets(allKeys, fragment.brandKitContext)
    // A null fetch ends the update early, and the fragment is refreshed only while it is shown.
    if (assets == null) {
        setUpdating(false)

        if (fragment.isShown)
            fragment.refresh()

        return
    }

    // Keep the fields that have a non-empty user detail matching the current query and a stored asset
    val userDetails = withUserDetails(true)
    val keys = userDetails.filter { entry ->
        val first = entry.value.firstOrNull()
        !first.isNullOrEmpty() && (fragment.query.isEmpty() || with(fragment) { first.matchesCurrentQuery })
    }.keys.intersect(assets.keys)
    // Mapping each field to its replacement before toSet means two fields sharing a replacement
    // appear only once.
    val fields = BrandKitField.values()
        .filter { keys.contains(it.key) }
        .map { it.replacement ?: it }
        .toSet()
        .toList()

    // Views are filled in iteration order, and once the fields run out getOrNull gives null, so
    // the remaining views are set to no field.
    var i = 0
    fieldViews.entries.forEach { entry ->
        val field = fields.getOrNull(i++)
        entry.setValue(field)
        setFieldText(entry.key, field)
    }

    setUpdating(false)
    fragment.setLoading(false)
}
