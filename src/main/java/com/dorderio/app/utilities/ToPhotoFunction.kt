/*
 * A function object that turns each LibraryAsset into Media through toMedia.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Media

object ToPhotoFunction : (LibraryAsset) -> Media {
    override fun invoke(asset: LibraryAsset) = asset.toMedia()
}
