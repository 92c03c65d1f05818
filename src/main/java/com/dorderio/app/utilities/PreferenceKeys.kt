/*
 * String constants name preference keys and migration version labels. Renaming a value would stop
 * reads from finding data saved under the old string.
 */
package com.dorderio.app.utilities

object PreferenceKeys {
    /**
     * The key strings here share the "prefsKey" prefix that Instagram.kt uses for its stored user.
     */
    const val PROJECTS_CACHE_FOR_KEY = "prefsKeyProjectsCacheFor"
    const val PROJECTS_PAGINATION_DATA_FOR_KEY = "prefsKeyProjectsPaginationDataFor"
    const val LEGACY_PORT_DISABLED_FORMATS_KEY = "prefsKeyLegacyPortDisabledFormats"
    const val LEGACY_PORTED_DISABLED_FORMATS_KEY = "prefsKeyLegacyPortedDisabledFormats"
    const val PACIFIC_TIME_ZONE = "Asia/Pacific Region"
    const val LEGACY_PORTED_ORDERS_KEY = "prefsKeyLegacyPortedOrders"
    const val LEGACY_CLEARED_PROJECTS_CACHE_KEY = "prefsKeyLegacyClearedProjectsCache"
    const val LEGACY_CLEAR_PROJECTS_CACHE_KEY = "prefsKeyLegacyClearProjectsCache"
    const val LEGACY_CHECK_CANCELLATION_KEY = "prefsKeyLegacyCheckCancellation"
    const val CLEARED_LAST_MARKETPLACE_SEARCH_KEY = "prefsKeyClearedLastMarketplaceSearch"
    const val CLEAR_LAST_MARKETPLACE_SEARCH_KEY = "prefsKeyClearLastMarketplaceSearch"
    /**
     * These two hold bare version numbers rather than prefsKey names.
     */
    const val VERSION_2325_MIGRATION = "2325"
    const val VERSION_2331_MIGRATION = "2331"
}
