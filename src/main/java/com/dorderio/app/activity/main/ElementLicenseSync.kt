/*
 * Reads element ID pairs from a JSON payload and re-keys entries in elementLicenses, so a license
 * recorded under an external ID ends up keyed by the element's own ID.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.mapObjectsNotNullTo
import com.dorderio.core.util.optStringOrNull

import org.json.JSONObject

internal fun parseIdPair(
    obj: JSONObject
): Pair<String, String>? = obj.parseIdAndExternalIdPair()

internal fun JSONObject.parseIdAndExternalIdPair(): Pair<String, String>? {
    val id = optStringOrNull("id")
    val externalId = optStringOrNull("externalId")

    // Entries missing either ID yield null, so they never become pairs.
    return if (id != null && externalId != null)
        Pair(id, externalId)
    else
        null
}

internal fun DesignEditorActivity.syncElementLicenses(joParams: JSONObject) {
    val joElements = joParams.getJSONArray("elements")
    val elementIdsWithExternalIds = mutableSetOf<Pair<String, String>>()
    joElements.mapObjectsNotNullTo(elementIdsWithExternalIds, ::parseIdPair)

    for ((id, externalId) in elementIdsWithExternalIds) {
        val element = licensedElements()[id]
        // Also true when no licensed element exists for id. Example: an entry under key "k" with
        // licenseId "x" and the pair ("a", "x") moves to key "a".
        if (element?.licenseId != id) {
            // Re-key the license only when exactly one entry matches the external ID
            elementLicenses.entries.singleOrNull { (_, elementLicense) ->
                elementLicense.licenseId == externalId
            }?.let { (key, value) ->
                if (key != id) {
                    elementLicenses.remove(key)
                    // An entry already stored under id is overwritten.
                    elementLicenses[id] = value
                }
            }
        }
    }
}
