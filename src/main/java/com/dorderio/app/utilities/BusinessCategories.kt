package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Industry
import com.dorderio.core.util.contextScope
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Makes sure the business categories are in the cache: the industries (with their
 * sub-industries) as a tree in [Cache.brandKitGroups] and flat in [Cache.groupList], keyed by the
 * industry's domain, which is the alias saved as the user's "company_industry". The flat list also
 * holds [BusinessCategory.OTHER], which the setup offers beside the industries, so it resolves too.
 * Loads them from the server only while the cache is empty.
 */
suspend fun Context.ensureBusinessCategories() {
    if (Cache.groupList.isNotEmpty())
        return

    val roots = Dorderio.repository.getRootIndustryOptions("en") ?: return
    val tree = roots.mapNotNull { it.toBusinessCategory() }
    Cache.brandKitGroups = CopyOnWriteArrayList(tree)
    Cache.groupList = CopyOnWriteArrayList(tree.flatMap { listOf(it) + it.getCategory() } + BusinessCategory.OTHER)
}

/** Starts [ensureBusinessCategories] in the context's scope without waiting for it. */
fun Context.loadBusinessCategories() {
    contextScope.launch { ensureBusinessCategories() }
}

/** The same as [ensureBusinessCategories], before the categories are shown by name. */
suspend fun Context.prepareCategories() = ensureBusinessCategories()

private fun Industry.toBusinessCategory(): BusinessCategory? {
    val alias = subDomain ?: parentDomain ?: return null
    return BusinessCategory(alias, title ?: alias,
        subIndustries?.mapNotNull { it.toBusinessCategory() }?.toMutableList())
}
