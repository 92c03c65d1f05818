package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import java.util.concurrent.ConcurrentHashMap

/** The icons the brand kit icon screen lists, as images, by folder id. */
class BrandKitIconCache {
    private val byFolder: MutableMap<Long, MutableList<BrandKitImage>> = ConcurrentHashMap()

    operator fun get(folderId: Long): MutableList<BrandKitImage>? = byFolder[folderId]

    operator fun set(folderId: Long, value: List<BrandKitImage>) {
        byFolder[folderId] = value as? MutableList<BrandKitImage> ?: value.toMutableList()
    }
}

private val userIconCache = BrandKitIconCache()

private val companyIconCache = BrandKitIconCache()

/** The icon screen's cache of [context]: the company's icons or the user's own. */
fun brandKitIconCache(context: BrandKitContext): BrandKitIconCache =
    if (context.isCompany) companyIconCache else userIconCache
