/*
 * Replaces each licenseable with the cached library assets of the requested class under its
 * license id. Each asset is converted to media that keeps a back reference to the asset. Items
 * with no cache entry are passed through unchanged.
 */
package com.dorderio.app.domain

import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Licenseable

@dagger.hilt.android.scopes.FragmentScoped
class GetUpdatedLicensesUseCase @javax.inject.Inject constructor(private val cache: Map<String, List<LibraryAsset>>) {

    fun <T : LibraryAsset> getUpdatedLicenses(
        collection: Collection<Licenseable>,
        forAssetClass: Class<T>
    ): List<Licenseable> = ArrayList<Licenseable>().apply {
        for (media in collection) {
            val cachedLicenseables = cache[media.licenseId]

            // If an entry exists but holds no asset of the requested class, the input item is
            // dropped rather than kept.
            if (cachedLicenseables != null) {
                cachedLicenseables.asSequence()
                    .filterIsInstance(forAssetClass)
                    .map { licensedAsset -> licensedAsset.toMedia().also { it.asset = licensedAsset } }.forEach {
                        // Items equal to an earlier converted item are added only once.
                        if (!contains(it))
                            add(it)
                    }
            } else {
                add(media)
            }
        }
    }
}
