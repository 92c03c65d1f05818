/*
 * Returns formats from the endpoint unless predefined collections are used, in which case the list
 * is empty.
 */
package com.dorderio.app.model

suspend fun FormatsRepository.fetchFormatsDeferred(
    usePredefinedCollections: Boolean,
    formatsApi: Pair<String, String>,
    guest: Boolean
): List<LayoutFormat> =
    if (usePredefinedCollections)
        /**
         * No endpoint call is made on this branch.
         */
        emptyList()
    else
        fetchFormatsFromEndpoint(formatsApi.first, formatsApi.second, guest = guest)
