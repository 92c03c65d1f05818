/*
 * Wraps a list of Uri values; the list is non-null but may be empty.
 */
package com.dorderio.app.model.wallet

data class LinksModuleData(
    val uris: List<Uri>
)
