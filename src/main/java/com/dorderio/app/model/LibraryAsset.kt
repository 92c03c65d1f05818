package com.dorderio.app.model

/**
 * An asset of the user's or the workspace's library, under the name part of the code uses for
 * [BrandKitAsset].
 */
typealias LibraryAsset = BrandKitAsset
