package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Licenseable

/**
 * Whether [item] can be used without paying: it is free, it is already licensed (owned, or backed
 * by a library asset), or the workspace being customized unlocks it ([SearchOptions.forceUnlock]
 * with [requiresLicense]).
 */
fun SearchOptions.isLicensed(item: Licenseable, requiresLicense: Boolean = !item.includedInSubscription): Boolean =
    item.free || item.asset != null || Cache.ownedLicenses.containsKey(item.licenseId) || item.forceUnlock(requiresLicense)
