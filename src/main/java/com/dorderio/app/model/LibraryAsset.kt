package com.dorderio.app.model

/**
 * An asset of the user's or the workspace's library, under the name part of the code uses for
 * [BrandKitAsset].
 */
typealias LibraryAsset = BrandKitAsset

/** The same asset under the name the licensing code uses. */
typealias BrandKitElement = BrandKitAsset
