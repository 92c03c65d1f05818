/*
 * Manages the image search filters of the marketplace search screens: which providers, cost
 * models, collections and orientations go into each search request, how they are saved per screen
 * and company, and the dialog that edits them. Implementers hold the mutable state.
 * restoreSearchOptions reads that state from user preferences keyed by searchOptionsId.
 * withSearchProvidersAndLicenses loads providers once, using a guard shared by every implementer,
 * and resets stale selections. getMarketplaceConfig turns the app's JSON config into provider,
 * model and collection categories. showSearchOptions builds the dialog, whose check boxes write
 * back to the selections and preferences before calling refreshAll, and searchUrl and
 * searchCacheKey turn the selections into a request path and a cache key.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface
import androidx.activity.ComponentActivity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.core.util.logWarning
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable as LicensableAsset
import com.dorderio.app.model.BrandKitAsset as LicensedAsset
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.ImageStats
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.automationUsesPhotodexia
import com.dorderio.app.utilities.cachedCompany
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentLanguage
import com.dorderio.app.utilities.freeImagesOnly
import com.dorderio.app.utilities.hasPremiumAccess
import com.dorderio.app.utilities.hidesPhotodexia
import com.dorderio.app.utilities.ignoresCostFilters
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isProPlus
import com.dorderio.app.utilities.markAsPremium
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.ownImageMillions
import com.dorderio.app.utilities.personalCompanyId
import com.dorderio.app.utilities.personalPlanActive
import com.dorderio.app.utilities.showDoNotShowAgainDialog
import com.dorderio.app.utilities.showDoNotShowAgainMessage
import com.dorderio.app.utilities.shutterstockAvailable
import com.dorderio.app.utilities.shutterstockImageMillions
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.toStringList
import com.dorderio.app.utilities.trialDaysLeft
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.booleanPref
import com.dorderio.core.base.formatStringOf
import com.dorderio.core.base.gson
import com.dorderio.core.base.gsonParser
import com.dorderio.core.base.pluralOf
import com.dorderio.core.base.preferences
import com.dorderio.core.base.putBooleanPref
import com.dorderio.core.base.putStringPref
import com.dorderio.core.base.putStringSetPref
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.stringSetPref
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.descendants
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.reportException
import com.dorderio.core.util.showIfPossible
import com.dorderio.core.util.toJsonString
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Implementers hold the search state in the properties below. The default methods read and write
 * that state and save it in user preferences under keys ending in searchOptionsId, so screens that
 * produce the same id share their last filters.
 */
interface SearchOptions {

    /**
     * Holds MarketplaceConfig, a data class, so two configs with equal type, roles, JSON and sets
     * compare equal and share a hash code. Equality of the JSONObject field is by reference, since
     * JSONObject does not override equals.
     */
    // Marketplace type, user roles, provider settings and the collection and model sets.
    data class MarketplaceConfig(
        val type: String,
        val userRoles: Set<String>,
        val marketplaceConfig: JSONObject,
        val supportedProviders: Map<String, List<String>>,
        val preselectedProviders: Set<String>,
        val allRoyaltyFreeCollections: Set<String>,
        val allLegacyCollections: Set<String>,
        val allFreeModels: Set<String>,
        val allPaidModels: Set<String>,
        val allSubscriptionModels: Set<String>,
        val allUpsellModels: Set<String>,
        val allUpsoldModels: Set<String>,
        val allLegacyModels: Set<String>,
        val royaltyFree: Set<String>,
        val rightsManaged: Set<String>,
        val free: Set<String>,

        val paid: Set<String>,

        val subscription: Set<String>,

        val upsell: Set<String>
    )

    /** The activity the search screen runs in. */
    val hostActivity: ComponentActivity?

    val screen: ScreenDescriptor?

    /** Marketplace search endpoint in use, e.g. "business/marketplace/search/Image". */
    var searchType: String

    /** Search type set by the caller; while set, the user cannot switch types. */
    var fixedSearchType: String?

    var selectedProviders: MutableSet<String>

    /**
     * Cost models sent as model parameters. An empty set means no cost filter, which is why the
     * dialog shows every cost box checked when the set is empty.
     */
    var selectedCosts: MutableSet<String>

    /**
     * Collection segments of the selected providers' specs. updateCollections rebuilds this set
     * whenever providers or filters change; it is not edited entry by entry.
     */
    var selectedCollections: MutableSet<String>

    /**
     * An empty set means every orientation. The dialog collapses the set back to empty once all
     * orientations are checked, and searchUrl sends only the first entry.
     */
    var selectedOrientations: MutableSet<String>

    /** Workspace whose assets are picked for customization, or empty. */
    var workspaceForCustomization: String

    /**
     * Set from the argAutomationFlow argument. It adds "_automation" to searchOptionsId, and it
     * can remove photodexia from illustration searches in availableProviders.
     */
    var automationFlow: Boolean

    /**
     * Set when the dialog is requested before the providers cache is filled.
     * showPendingSearchOptions clears it and opens the dialog once providers arrive.
     */
    var showSearchOptionsWhenReady: Boolean

    /**
     * refreshAll sets this to true on filter changes, both on this instance and on the sibling
     * pages it updates, but never on query changes.
     */
    var filtersChanged: Boolean

    /**
     * Last result of getMarketplaceConfig, which stores it as a side effect. supportedProviders
     * uses it in preference to recomputing.
     */
    var marketplaceConfig: MarketplaceConfig?

    /** Runs the search again with the current options. */
    fun refreshSearch()

    /** Loads the providers and shows the options dialog if it was waiting for them. */
    fun loadSearchProviders() = withSearchProvidersAndLicenses { loaded ->
        if (loaded) showPendingSearchOptions()
    }

    /**
     * Queued by a caller that arrives while another load is already running. onProvidersLoaded is
     * that caller's own selection reset, which runs once the load succeeds, and callback receives
     * the load result.
     */
    class PendingProvidersCallback(
        val onProvidersLoaded: () -> Unit,
        val callback: (Boolean) -> Unit
    )

    /** A provider's spec (see [Cache.imageProviders]) reads "provider_mediaType_model_collection". */
    val String.mediaType: String
        get() = split('_')[1]

    /**
     * Third underscore-separated segment. Like mediaType and collection, it throws
     * IndexOutOfBoundsException when the spec has too few segments.
     */
    val String.model: String
        get() = split('_')[2]

    /**
     * Only the fourth segment is returned, so anything after a further underscore is not part of
     * the collection. The placeholder spec "___" in availableProviders splits into four empty
     * segments, so every getter reads an empty string.
     */
    val String.collection: String
        get() = split('_')[3]

    /**
     * Used by restoreSearchOptions when there is neither a fixed type nor a saved type.
     */
    val defaultSearchType: String
        get() = "business/marketplace/search/Image"

    /**
     * Only the shared Cache is checked, so this is true for every implementer until the first
     * successful load fills the cache.
     */
    val providersNotLoaded: Boolean
        get() = Cache.imageProviders.isEmpty()

    /**
     * A fixed type from the arguments hides the type radio group in the dialog.
     */
    val showSearchTypes: Boolean
        get() = fixedSearchType == null

    val shutterstockEnabled: Boolean
        get() = shutterstockAvailable

    /**
     * Identifies one screen's filter preferences. Every preference key for type, providers, costs,
     * collections, orientations, roles and config ends with this value.
     */
    val searchOptionsId: String
        get() {
            // The base is the fixed type if there is one. Otherwise a fragment with a parent
            // screen uses "screenName_parentName", and anything else uses its own screen name.
            // screen must be a Screen here, or the casts fail.
            val key = fixedSearchType
                ?: (this as? ScreenFragment)?.parentScreen?.screen?.let { parentScreen ->
                    "${(screen as Screen).name}_${(parentScreen as Screen).name}"
                }
                ?: (screen as Screen).name
            // Example: base "business/marketplace/search/Image", a business user of company 7,
            // shutterstockEnabled false and automationFlow true give
            // "business/marketplace/search/Image_company_7_no_shutterstock_automation".
            return key +
                (if (isBusinessUser) "_company_$companyId" else "") +
                (if (shutterstockEnabled) "" else "_no_shutterstock") +
                (if (automationFlow) "_automation" else "") +
                (if (workspaceForCustomization.isNotEmpty()) "_customization" else "")
        }

    /**
     * Example: Image search, providers {pixabay, photodexia}, no collections, costs {free}, no
     * orientations gives "business/marketplace/search/Image_pixabay-photodexia__free_". Entry
     * order follows set iteration, so equal selections can yield different keys.
     */
    val searchCacheKey: String
        get() = "${searchType}_${selectedProviders.joinToString("-")}_${selectedCollections.joinToString("-")}" +
            "_${selectedCosts.joinToString("-")}_${selectedOrientations.joinToString("-")}"

    val supportedProviders: Map<String, List<String>>
        get() {
            // Uses the cached config when present. Otherwise it computes one, which also caches
            // it, and falls back to the unfiltered available providers when the config is
            // incomplete.
            marketplaceConfig?.supportedProviders?.let { return it }
            val providers = availableProviders()
            return getMarketplaceConfig(providers)?.supportedProviders ?: providers
        }

    /**
     * Must run before anything reads preferences: automationFlow and workspaceForCustomization
     * feed searchOptionsId, and fixedSearchType overrides the saved type.
     */
    fun onSearchOptionsCreate(savedInstanceState: Bundle?, arguments: Bundle?) {
        automationFlow = arguments != null && arguments.getBoolean("argAutomationFlow")
        // Keeps the current value when the argument is absent.
        workspaceForCustomization = arguments?.getString("argOnboardingWorkspaceForCustomization") ?: workspaceForCustomization
        fixedSearchType = arguments?.getString("argSearchType")
        restoreSearchOptions()
    }

    /**
     * Reacts only to cmdShowSearchOptions. Fragments react only while visible, so hidden pager
     * pages do not each open a dialog.
     */
    fun onSearchOptionsEvent(event: Event) {
        if (event.command == "cmdShowSearchOptions") {
            val fragment = this as? ScreenFragment
            if (fragment == null || fragment.visibleToUser) showSearchOptions()
        }
    }

    fun restoreSearchOptions() {
        // The non-null assertion relies on getString returning the supplied default when the key
        // is absent.
        searchType = fixedSearchType ?: userPrefs.getString("prefsKeyLastSearchTypeFor_$searchOptionsId", defaultSearchType)!!
        // toHashSet makes a mutable copy, so later edits do not write into the set returned by the
        // preferences helper.
        selectedProviders = userPrefs.stringSetPref("prefsKeyLastSearchProvidersFor_$searchOptionsId").toHashSet()
        // Providers that are cached but no longer supported are dropped from the selection
        selectedProviders.removeAll(Cache.imageProviders.keys - supportedProviders.keys)
        // A customization workspace always starts with no cost filter and ignores any saved costs.
        selectedCosts = if (workspaceForCustomization.isNotEmpty()) LinkedHashSet()
        else userPrefs.stringSetPref("prefsKeyLastSearchCostsFor_$searchOptionsId").toHashSet()
        selectedCollections = userPrefs.stringSetPref("prefsKeyLastSearchCollectionsFor_$searchOptionsId").toHashSet()
        selectedOrientations = userPrefs.stringSetPref("prefsKeyLastSearchOrientationsFor_$searchOptionsId").toHashSet()
    }

    /**
     * A non-null query means only the search text changed: the query is copied to siblings'
     * preferences and they search again. A null query means the filters changed: siblings' filter
     * preferences are overwritten with this instance's selections and reloaded. Propagation needs
     * a fixed search type and propagate set to true; the dialog's type switch passes false.
     */
    fun refreshAll(propagate: Boolean = true, query: String? = null) {
        if (query == null) filtersChanged = true
        refreshSearch()
        if (fixedSearchType != null && propagate) {
            // Returns quietly when this is not a fragment with a parent. The parent must be a
            // PagerScreenFragment, or the cast throws.
            val parent = (this as? ScreenFragment)?.parentScreen ?: return
            val pager = parent as PagerScreenFragment
            for (i in 0 until pager.count) {
                val other = pager.pageFragments[i] as? SearchOptions
                // Preferences are copied only under the IMAGES parent, but pages under other
                // parents still get the refresh below.
                if (parent.screen == Screen.IMAGES && other != this) {
                    // Pages without a live SearchOptions fragment get a key built like
                    // searchOptionsId for a fixed type, with only the company and shutterstock
                    // suffixes. The element picker page maps to Vector, the photo picker page to
                    // Image, and any other page to Illustration.
                    val key = other?.searchOptionsId ?: run {
                        val type = if (pager.pages[i] == Screen.ONLINE_ELEMENT_PICKER) "business/marketplace/search/Vector"
                        else if (i != pager.indexOfPage(Screen.ONLINE_PHOTO_PICKER)) "business/marketplace/search/Illustration"
                        else "business/marketplace/search/Image"
                        type + (if (isBusinessUser) "_company_$companyId" else "") + (if (!shutterstockEnabled) "_no_shutterstock" else "")
                    }
                    if (query != null) userPrefs.putStringPref("prefsKeyLastSearchFor_$key", query)
                    else {
                        // Marks an empty provider selection as deliberate. Without the mark,
                        // withSearchProvidersAndLicenses treats an empty selection as unset and
                        // resets it to defaults.
                        if (selectedProviders.isEmpty()) userPrefs.putBooleanPref("userPrefsKeyKeepEmptyProvidersFor_$key", true)
                        userPrefs.putStringSetPref("prefsKeyLastSearchProvidersFor_$key", selectedProviders)
                        userPrefs.putStringSetPref("prefsKeyLastSearchCostsFor_$key", selectedCosts)
                        userPrefs.putStringSetPref("prefsKeyLastSearchCollectionsFor_$key", selectedCollections)
                        userPrefs.putStringSetPref("prefsKeyLastSearchOrientationsFor_$key", selectedOrientations)
                    }
                }
                // Live siblings reload what was just written and search again. On a query change
                // they only re-run the search.
                if (other != null && other != this) {
                    if (query == null) {
                        other.restoreSearchOptions()
                        other.filtersChanged = true
                    }
                    other.refreshSearch()
                }
            }
        }
    }

    /**
     * A single-element set uses the plain parameter, a larger set repeats the bracketed form, and
     * an empty set adds nothing. Example: query "red car", page 2, size 20, providers {pixabay},
     * costs {free, x} gives
     * "...?search=red+car&page=2&size=20&provider=pixabay&model[]=free&model[]=x".
     */
    fun searchUrl(searchQuery: String, pageSize: Int, page: Int): String {
        val url = StringBuilder("$searchType?search=${URLEncoder.encode(searchQuery, "utf-8")}&page=$page&size=$pageSize")
        val provider = selectedProviders.singleOrNull()
        if (provider != null) {
            url.append("&provider=")
            url.append(provider)
        } else {
            for (it in selectedProviders) {
                url.append("&provider[]=")
                url.append(it)
            }
        }
        val model = selectedCosts.singleOrNull()
        if (model != null) {
            url.append("&model=")
            url.append(model)
        } else {
            for (it in selectedCosts) {
                url.append("&model[]=")
                url.append(it)
            }
        }
        val collection = selectedCollections.singleOrNull()
        if (collection != null) {
            url.append("&collection=")
            url.append(collection)
        } else {
            for (it in selectedCollections) {
                url.append("&collection[]=")
                url.append(it)
            }
        }
        // At most one orientation is sent, the first in iteration order. When both are selected,
        // the dialog has normally collapsed the set to empty, so no orientation is sent.
        val orientation = selectedOrientations.firstOrNull()
        if (orientation != null) {
            url.append("&orientation=")
            url.append(orientation)
        }
        return url.toString()
    }

    /**
     * True only while customizing a workspace, for a paid asset with a null priceCode, and by
     * default only when the asset is not includedInSubscription.
     */
    fun LicensableAsset.forceUnlock(unlock: Boolean = !includedInSubscription): Boolean =
        workspaceForCustomization.isNotEmpty() && paid && priceCode == null && unlock

    /**
     * Replaces each asset that has cached licensed assets with Media built from those of the
     * requested class, and keeps other assets unchanged. An asset whose cache entry holds no
     * instance of assetClass adds nothing, because the loop continues without adding the original.
     * Equal media are added once, so assets sharing a licenseId do not repeat entries.
     */
    fun <T : LicensedAsset> Collection<LicensableAsset>.withLicensedAssets(assetClass: Class<T>): List<LicensableAsset> {
        val result = ArrayList<LicensableAsset>()
        for (asset in this) {
            val licensedAssets = Cache.licensedAssets[asset.licenseId]
            if (licensedAssets != null) {
                licensedAssets.asSequence().filterIsInstance(assetClass).map { licensedAsset ->
                    val media = licensedAsset.toMedia()
                    // Links each media back to the licensed asset it was built from.
                    media.asset = licensedAsset
                    media
                }.forEach { media ->
                    if (!result.contains(media)) result.add(media)
                }
                continue
            }
            result.add(asset)
        }
        return result
    }

    /**
     * Opens the dialog only if one was requested while providers were missing and the cache is now
     * filled. The flag is cleared first, so a second call does not open the dialog again.
     */
    fun showPendingSearchOptions() {
        if (showSearchOptionsWhenReady && Cache.imageProviders.isNotEmpty()) {
            showSearchOptionsWhenReady = false
            showSearchOptions()
        }
    }

    /**
     * Rebuilds selectedCollections from the collection segment of each spec of each selected
     * provider. A collection is kept only if it is in includedCollections (when given) and not in
     * excludedCollections, which defaults to the legacy list in the app config. Example: specs
     * ending in c1 and c2 with included [c2] give {c2}.
     */
    fun updateCollections(
        includedCollections: Collection<String>? = null,
        excludedCollections: Collection<String>? = Dorderio.config?.optJSONObject("shutterstock")
            ?.optJSONObject("collections")?.optJSONArray("legacy")?.toString()?.let { parseStringSet(it, gsonParser()) }
    ) {
        selectedCollections.clear()
        for (provider in selectedProviders) {
            Cache.imageProviders[provider]?.mapNotNullTo(selectedCollections) { spec ->
                spec.collection.takeUnless {
                    includedCollections != null && !includedCollections.contains(it) ||
                        excludedCollections != null && excludedCollections.contains(it)
                }
            }
        }
        // A non-empty result is saved. An empty result leaves the saved collections as they were.
        if (selectedCollections.isNotEmpty())
            userPrefs.putStringSetPref("prefsKeyLastSearchCollectionsFor_$searchOptionsId", selectedCollections)
        else if (includedCollections != null && Cache.imageProviders.isNotEmpty())
            // When an include list filters everything out, the method retries once with no include
            // list and the default exclusion, falling back to all non-legacy collections. The
            // retry cannot recurse again, because its include list is null.
            updateCollections()
    }

    /**
     * Makes sure providers are loaded and the selection fits them, then tells callback whether
     * both the load and the company lookup succeeded. The first caller starts the load, and
     * callers arriving while it runs are queued and served by the same load.
     */
    fun withSearchProvidersAndLicenses(callback: (Boolean) -> Unit) {
        var startLoading = true
        val roles = preferences().stringSetPref("prefsKeyRoles")
        // Runs after providers arrive. A still-valid saved selection is left alone; otherwise
        // defaults are chosen from the marketplace config, or from defaultProviders when there is
        // no config.
        val onProvidersLoaded: () -> Unit = providersLoaded@{
            val providers = availableProviders()
            val sameRoles = userPrefs.stringSetPref("prefsKeyLastSearchRolesFor_$searchOptionsId") == roles
            val lastConfig = JSONObject(userPrefs.getString("prefsKeyLastSearchConfigFor_$searchOptionsId", "{}")!!)
            val shutterstockConfig = Dorderio.config?.optJSONObject("shutterstock")
            // The saved selection is kept only if it is non-empty or marked as deliberately empty,
            // every selected provider still exists, and the roles are unchanged. The providers,
            // collections and models parts of the config must also match the ones saved with it,
            // compared as JSON strings.
            if ((selectedProviders.isNotEmpty() || userPrefs.booleanPref("userPrefsKeyKeepEmptyProvidersFor_$searchOptionsId")) &&
                selectedProviders.all { providers.containsKey(it) } &&
                sameRoles &&
                lastConfig.optJSONObject("providers")?.toString() == shutterstockConfig?.optJSONObject("providers")?.toString() &&
                lastConfig.optJSONObject("collections")?.toString() == shutterstockConfig?.optJSONObject("collections")?.toString() &&
                lastConfig.optJSONObject("models")?.toString() == shutterstockConfig?.optJSONObject("models")?.toString()
            ) return@providersLoaded

            var error: Throwable? = null
            try {
                selectedProviders.clear()
                // Passing the config already read avoids reading it twice. The call also stores
                // marketplaceConfig.
                val config = getMarketplaceConfig(providers, shutterstockConfig)
                val collections: List<String>?
                if (config != null) {
                    selectedProviders.addAll(config.preselectedProviders)
                    // Starts with the free and subscription models selected, so paid models are
                    // not in the cost selection until the user enables them.
                    selectedCosts = (config.allFreeModels + config.allSubscriptionModels).toMutableSet()
                    // Collections follow the selected models: a category is added when any of its
                    // models is selected. Example: free {f}, subscription {s}, paid {p} give costs
                    // {f, s} and collections free plus subscription. A null result, when no models
                    // are selected, lets updateCollections take every non-legacy collection.
                    collections = if (selectedCosts.isNotEmpty()) {
                        (if (config.allFreeModels.intersect(selectedCosts).isNotEmpty()) config.free else emptyList()) +
                            (if (config.allPaidModels.intersect(selectedCosts).isNotEmpty()) config.paid else emptyList()) +
                            (if (config.allSubscriptionModels.intersect(selectedCosts).isNotEmpty()) config.subscription else emptyList()) +
                            (if (config.allUpsellModels.intersect(selectedCosts).isNotEmpty()) config.upsell else emptyList())
                    } else null
                } else {
                    // Supported defaults are selected first, otherwise the first available
                    // provider; first() requires at least one available provider.
                    val defaults = defaultProviders()
                    supportedProviders.keys.filterTo(selectedProviders) { defaults.contains(it) }
                    if (selectedProviders.isEmpty()) selectedProviders.add(providers.keys.first())
                    selectedCosts = if (freeImagesOnly) mutableSetOf("free") else mutableSetOf("free", "")
                    collections = null
                }
                updateCollections(collections)
                // Saved so that the next call's early-return check has a selection, roles and
                // config to compare against.
                userPrefs.putStringSetPref("prefsKeyLastSearchProvidersFor_$searchOptionsId", selectedProviders)
                userPrefs.putStringSetPref("prefsKeyLastSearchCostsFor_$searchOptionsId", selectedCosts)
                if (!sameRoles) userPrefs.putStringSetPref("prefsKeyLastSearchRolesFor_$searchOptionsId", roles)
                if (shutterstockConfig != null)
                    userPrefs.putStringPref("prefsKeyLastSearchConfigFor_$searchOptionsId", shutterstockConfig.toString())
            } catch (t: Throwable) {
                // Coroutine cancellation is rethrown so the launching scope can stop. Other errors
                // are logged and passed to contactSupport after the block.
                if (t is CancellationException) throw t
                logException(6, t)
                error = t
            }
            if (error != null) hostActivity?.contactSupport(exception = error)
        }

        // lock, loadingProviders and pendingCallbacks live in the companion, so the guard covers
        // every implementer. While one load is in progress, later callers only queue their work.
        synchronized(lock) {
            if (loadingProviders) {
                pendingCallbacks.add(PendingProvidersCallback(onProvidersLoaded, callback))
                startLoading = false
            } else loadingProviders = true
        }

        if (startLoading) {
            val activity = hostActivity
            if (activity != null) {
                // launchSafely ties the load to the activity's lifecycle scope.
                activity.lifecycleScope.launchSafely {
                    val searchProviders = Dorderio.repository.fetchSearchProviders()
                    // On failure every waiter gets false, and the flag is cleared so a later call
                    // can retry. Queued selection resets are dropped, not run.
                    if (searchProviders == null) {
                        callback(false)
                        synchronized(lock) {
                            for (pending in pendingCallbacks) pending.callback(false)
                            pendingCallbacks.clear()
                            loadingProviders = false
                        }
                        return@launchSafely
                    }
                    // The one-off prices that the items' prices are read from, before the items are shown
                    Dorderio.paymentRepository.fetchOneOffPricing()
                    // The starter's own reset runs before its callback. Each queued instance's
                    // reset likewise runs before its own callback, inside the lock.
                    onProvidersLoaded()
                    // A cached company with roleBasedContent set skips the fetch. Otherwise the
                    // result turns false when fetchCompany returns no company.
                    val companyMissing = if (cachedCompany?.roleBasedContent != null) false
                    else Dorderio.repository.fetchCompany().second == null
                    callback(!companyMissing)
                    synchronized(lock) {
                        for (pending in pendingCallbacks) {
                            pending.onProvidersLoaded()
                            pending.callback(!companyMissing)
                        }
                        pendingCallbacks.clear()
                        loadingProviders = false
                    }
                }
            } else {
                // Without an activity nothing is loaded: every waiter gets false and the guard is
                // released.
                callback(false)
                synchronized(lock) {
                    for (pending in pendingCallbacks) pending.callback(false)
                    pendingCallbacks.clear()
                    loadingProviders = false
                }
            }
        }
    }

    /**
     * Derives the allowed providers and the model and collection categories for the current
     * searchType and company. It returns null when the config, its collections or models objects,
     * or its royalty_free, free or plan arrays are missing. It also returns null when a
     * non-personal company lacks the paid or company array, or when no provider is left to
     * preselect. The result is also stored in marketplaceConfig.
     */
    fun getMarketplaceConfig(
        allSupportedProviders: Map<String, List<String>> = availableProviders(),
        marketplaceConfig: JSONObject? = Dorderio.config?.optJSONObject("shutterstock")
    ): MarketplaceConfig? {
        val roles = preferences().stringSetPref("prefsKeyRoles")
        val company = activeCompany
        // personalRoleBased means the personal company with an active personal plan; personalOnly
        // means the personal company without one. personalOnly removes paid, company and locked
        // content below.
        val personalRoleBased = company.id == personalCompanyId && personalPlanActive
        val personalOnly = company.id == personalCompanyId && !personalRoleBased
        val providersConfig = marketplaceConfig?.optJSONObject("providers")
        if (marketplaceConfig == null) return null
        val collectionsConfig = marketplaceConfig.optJSONObject("collections") ?: return null
        val modelsConfig = marketplaceConfig.optJSONObject("models") ?: return null

        // The providers array for the search type lists the allowed provider names. Without that
        // array, illustrations and vectors allow every available provider except "unsplash", and
        // photos allow all of them.
        val supportedProviderNames: Set<String> = providersConfig?.optJSONArray(
            when (searchType) {
                "business/marketplace/search/Illustration" -> "illustrations"
                "business/marketplace/search/Vector" -> "vectors"
                else -> "photos"
            }
        )?.toStringList()?.toSet() ?: when (searchType) {
            "business/marketplace/search/Illustration", "business/marketplace/search/Vector" -> allSupportedProviders.keys - "unsplash"
            else -> allSupportedProviders.keys
        }

        val providers = allSupportedProviders.toMutableMap()
        for (provider in providers.keys.toSet()) {
            if (!supportedProviderNames.contains(provider)) providers.remove(provider)
        }

        // Preselection tries the current language's list, then preselect_default, then
        // defaultProviders(), keeping only allowed providers in list order. If none survive, the
        // first allowed provider is used; if no provider is allowed at all, the method returns
        // null.
        val preselect = providersConfig?.optJSONArray("preselect_${currentLanguage()}")
            ?: providersConfig?.optJSONArray("preselect_default")
        val preselectedProviders = (preselect?.toStringList() ?: defaultProviders())
            .filterTo(LinkedHashSet()) { providers.containsKey(it) }
        if (preselectedProviders.isEmpty()) preselectedProviders.add(providers.keys.firstOrNull() ?: return null)

        // parseStringSet returns null on unparseable JSON. For a required array, that null also
        // makes this method return null.
        val royaltyFreeCollectionIds = collectionsConfig.optJSONArray("royalty_free")?.toString()?.let { parseStringSet(it) } ?: return null
        val legacyCollectionIds = collectionsConfig.optJSONArray("legacy")?.toString()?.let { parseStringSet(it) } ?: emptySet()
        val freeModels = modelsConfig.optJSONArray("free")?.toString()?.let { parseStringSet(it) } ?: return null
        val paidModels = if (!personalOnly) modelsConfig.optJSONArray("paid")?.toString()?.let { parseStringSet(it) } ?: return null
        else emptySet()
        val planModels = modelsConfig.optJSONArray("")?.toString()?.let { parseStringSet(it) } ?: return null
        val companyModels = if (!personalOnly) modelsConfig.optJSONArray("company")?.toString()?.let { parseStringSet(it) } ?: return null
        else emptySet()
        // Role-based models count only for companies with roleBasedContent, and for the personal
        // company only while its plan is active.
        val roleBasedModels = (
            if (company.roleBasedContent == true && (company.id != personalCompanyId || personalRoleBased))
                modelsConfig.optJSONArray("role_based")?.toString()?.let { parseStringSet(it) }
            else null
            ) ?: emptySet()
        val legacyModels = modelsConfig.optJSONArray("legacy")?.toString()?.let { parseStringSet(it) } ?: emptySet()

        // A model is included when the company grants access for the user's roles. Non-business
        // users also get every plan model regardless of access.
        val includedModels = (planModels + companyModels + roleBasedModels).filterTo(LinkedHashSet()) {
            company.hasModelAccess(it, roles) || !isBusinessUser && planModels.contains(it)
        }
        // Locked models are company models the user's roles cannot access. They are tracked only
        // with role-based content and end up as the upsell models.
        val lockedModels: MutableSet<String> = if (company.roleBasedContent != true && !personalRoleBased) LinkedHashSet()
        else companyModels.filterTo(LinkedHashSet()) { !company.hasModelAccess(it, roles) }

        // Each category scans every spec of every allowed provider. Royalty-free and
        // rights-managed split image specs by membership in royalty_free, and both leave out
        // legacy collections and legacy models.
        val royaltyFreeCollections = providers.asSequence().flatMap { (_, specs) ->
            specs.asSequence().filter {
                val collection = it.collection
                royaltyFreeCollectionIds.contains(collection) && !legacyCollectionIds.contains(collection) &&
                    !legacyModels.contains(it.model) && it.mediaType == "image"
            }.map { it.collection }
        }.toSet()
        val rightsManagedCollections = providers.asSequence().flatMap { (_, specs) ->
            specs.asSequence().filter {
                val collection = it.collection
                !royaltyFreeCollectionIds.contains(collection) && !legacyCollectionIds.contains(collection) &&
                    !legacyModels.contains(it.model) && it.mediaType == "image"
            }.map { it.collection }
        }.toSet()
        // Categories take precedence in the order free, then included, then paid, because each
        // later one excludes collections already in an earlier one. Example: a collection offered
        // under both a free model and an included model lands only in free.
        val freeCollections = providers.asSequence().flatMap { (provider, specs) ->
            specs.asSequence().filter {
                val model = it.model
                freeModels.contains(model) && !legacyModels.contains(model) && !legacyCollectionIds.contains(it.collection) &&
                    (model != "" || provider != "")
            }.map { it.collection }
        }.toSet()
        val includedCollections = providers.asSequence().flatMap { (_, specs) ->
            specs.asSequence().filter {
                val model = it.model
                val collection = it.collection
                includedModels.contains(model) && !legacyModels.contains(model) && !freeCollections.contains(collection) &&
                    !legacyCollectionIds.contains(collection)
            }.map { it.collection }
        }.toSet()
        // Locked collections leave out included ones but may overlap free or paid ones.
        val lockedCollections = if (personalOnly) emptySet() else providers.asSequence().flatMap { (_, specs) ->
            specs.asSequence().filter { spec ->
                val model = spec.model
                val collection = spec.collection
                val locked = lockedModels.contains(model)
                val result = locked && !legacyModels.contains(model) && !includedCollections.contains(collection) &&
                    !legacyCollectionIds.contains(collection)
                // A locked model whose collections are all included anyway is not locked
                if (locked && specs.asSequence().filter { it.model == model }.all { includedCollections.contains(it.collection) })
                    // This runs while toSet evaluates the sequence, so lockedModels is already
                    // reduced when it is passed to the config below.
                    lockedModels.remove(model)
                result
            }.map { it.collection }
        }.toSet()
        val paidCollections = if (personalOnly) emptySet() else providers.asSequence().flatMap { (_, specs) ->
            specs.asSequence().filter {
                val model = it.model
                val collection = it.collection
                paidModels.contains(model) && !legacyModels.contains(model) && !freeCollections.contains(collection) &&
                    !includedCollections.contains(collection) && !legacyCollectionIds.contains(collection)
            }.map { it.collection }
        }.toSet()

        // Role-based models the user can use; they are stored as allUpsoldModels.
        val roleBasedIncludedModels = roleBasedModels.intersect(includedModels)
        // Arguments are positional in MarketplaceConfig's order: includedModels becomes
        // allSubscriptionModels and lockedModels becomes allUpsellModels. includedCollections and
        // lockedCollections become subscription and upsell.
        val config = MarketplaceConfig(
            "image", roles, marketplaceConfig, providers, preselectedProviders, royaltyFreeCollectionIds, legacyCollectionIds,
            freeModels, paidModels, includedModels, lockedModels, roleBasedIncludedModels, legacyModels, royaltyFreeCollections,
            rightsManagedCollections, freeCollections, paidCollections, includedCollections, lockedCollections
        )
        this.marketplaceConfig = config
        return config
    }

    /**
     * Opens the filter dialog, or defers it until providers are cached. Returns Unit only when an
     * error was handed to contactSupport, and null in every other case, including when the dialog
     * was shown or deferred.
     */
    fun showSearchOptions(): Unit? {
        var error: Throwable? = null
        try {
            run showDialog@{
                // Logged-in users without cached providers wait for the load. Logged-out users
                // continue with the placeholder providers from availableProviders.
                showSearchOptionsWhenReady = isLoggedIn && Cache.imageProviders.isEmpty()
                if (showSearchOptionsWhenReady) {
                    if (providersNotLoaded) loadSearchProviders()
                    return@showDialog
                }
                val activity = hostActivity ?: return@showDialog
                val builder = AlertDialog.Builder(activity)
                var dialog: AlertDialog? = null
                // Users without unlocked filters get a different layout, and most of its controls
                // are disabled further down.
                val view = activity.inflateLayout(
                    if (searchFiltersUnlocked()) R.layout.dialog_online_image_filter_unlocked
                    else R.layout.dialog_online_image_filter_pro_plus
                )
                val tvShutterstock = view.findViewById<View>(R.id.tvShutterstock) as? TextView
                if (shutterstockAvailable) {
                    // The plural text is used only for a positive count; with zero, the layout's
                    // own text stays.
                    val millions = shutterstockImageMillions()
                    if (millions > 0) tvShutterstock?.text = pluralOf(
                        R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millions
                    )
                } else tvShutterstock?.setText(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
                val bUpgrade = view.findViewById<View>(R.id.bUpgrade) as? TextView
                if (trialDaysLeft() == 0) bUpgrade?.setText(R.string.upgrade_now)
                // dialog is assigned only after showIfPossible, so listeners read it at click
                // time; it is null again after dismissal.
                bUpgrade?.setOnClickListener {
                    dialog?.dismissSafely()
                    this@SearchOptions.hostActivity.openUpgrade("Use paid images or filters", false, true)
                }
                view.findViewById<View>(R.id.bApply).setOnClickListener { dialog?.dismissSafely() }

                // A missing or incomplete config leaves without showing anything.
                val config = getMarketplaceConfig() ?: return@showDialog
                val json = config.marketplaceConfig
                val providers = config.supportedProviders
                val preselectedProviders = config.preselectedProviders
                val legacyCollectionIds = config.allLegacyCollections
                val freeModels = config.allFreeModels
                val paidModels = config.allPaidModels
                val includedModels = config.allSubscriptionModels
                val lockedModels = config.allUpsellModels
                val legacyModels = config.allLegacyModels
                val royaltyFreeCollections = config.royaltyFree
                val rightsManagedCollections = config.rightsManaged
                val freeCollections = config.free
                val paidCollections = config.paid
                val includedCollections = config.subscription
                val lockedCollections = config.upsell

                // A provider belongs to a category when at least one of its non-legacy specs has a
                // collection in it. These sets decide which providers are dropped when a filter
                // box is unchecked.
                val royaltyFreeProviders = providers.asSequence().filter { (_, specs) ->
                    specs.any { royaltyFreeCollections.contains(it.collection) && !legacyModels.contains(it.model) }
                }.map { it.key }.toSet()
                val rightsManagedProviders = providers.asSequence().filter { (_, specs) ->
                    specs.any { rightsManagedCollections.contains(it.collection) && !legacyModels.contains(it.model) }
                }.map { it.key }.toSet()
                val freeProviders = providers.asSequence().filter { (_, specs) ->
                    specs.any { freeCollections.contains(it.collection) && !legacyModels.contains(it.model) }
                }.map { it.key }.toSet()
                val includedProviders = providers.asSequence().filter { (_, specs) ->
                    specs.any { includedCollections.contains(it.collection) && !legacyModels.contains(it.model) }
                }.map { it.key }.toSet()
                // Paid providers also count locked collections, because the paid box covers both.
                val paidProviders = providers.asSequence().filter { (_, specs) ->
                    specs.any {
                        (paidCollections.contains(it.collection) || lockedCollections.contains(it.collection)) &&
                            !legacyModels.contains(it.model)
                    }
                }.map { it.key }.toSet()

                // Only photos and illustrations can be chosen here. Any other searchType shows
                // photos as checked.
                if (!showSearchTypes) {
                    view.findViewById<View>(R.id.tvType).visibility = View.GONE
                    view.findViewById<View>(R.id.rgType).visibility = View.GONE
                } else {
                    val rgType = view.findViewById<RadioGroup>(R.id.rgType)
                    rgType.check(
                        if (searchType == "business/marketplace/search/Illustration") R.id.rbIllustrations else R.id.rbPhotos
                    )
                    rgType.setOnCheckedChangeListener { _, checkedId ->
                        searchType = if (checkedId == R.id.rbIllustrations) "business/marketplace/search/Illustration"
                        else "business/marketplace/search/Image"
                        userPrefs.putStringPref("prefsKeyLastSearchTypeFor_$searchOptionsId", searchType)
                        // propagate is false, so a type change refreshes this page without copying
                        // filters to siblings.
                        refreshAll(false)
                        dialog?.dismissSafely()
                    }
                }

                // Set while the code itself changes check boxes, so their listeners skip provider
                // and filter logic and do not trigger each other.
                var ignoreProviderChanges = false
                var ignoreFilterChanges = false
                val llProviders = view.findViewById<ViewGroup>(R.id.llProviders)
                val cbFree = view.findViewById<CompoundButton>(R.id.cbFree)
                val cbSubscription = view.findViewById<CompoundButton>(R.id.cbSubscription)
                val cbPaid = view.findViewById<CompoundButton>(R.id.cbPaid)
                val cbRoyaltyFree = view.findViewById<CompoundButton>(R.id.cbRoyaltyFree)
                val cbRightsManaged = view.findViewById<CompoundButton>(R.id.cbRightsManaged)
                // The subscription box gets the plan label unless the only included model is the
                // empty string or there are none; in those cases it is marked as premium.
                if (includedModels.isNotEmpty() && includedModels.singleOrNull() != "") {
                    cbSubscription.text = formatStringOf(
                        R.string.s1_s2_in_brackets, stringOf(R.string.unlocked), stringOf(R.string.included_in_plan)
                    )
                } else cbSubscription.markAsPremium()
                if (paidModels.isEmpty() && lockedModels.isNotEmpty() && !isBusinessUser && !shutterstockEnabled)
                    cbPaid.text = "Business"
                // A working copy of the selection. Logged-out users with nothing selected start
                // from the preselected providers.
                val providersToSelect = selectedProviders.toHashSet()
                if (providersToSelect.isEmpty() && !isLoggedIn) providersToSelect.addAll(preselectedProviders)
                // Collects the cost models of every box set up, so unchecking from the no-filter
                // state can first expand to all of them.
                val filterModels = LinkedHashSet<String>()

                // Cost boxes combine their collections as a union; rights boxes narrow the result
                // by intersection when exactly one is checked. Example: free and paid with
                // royalty-free only gives (free + paid + locked) ∩ royaltyFree. With no cost box
                // and rights-managed only, the result is rightsManaged. With no cost box and zero
                // or both rights boxes, the result is null, meaning every non-legacy collection.
                fun updateCollectionsOnCheckedChange(
                    free: Boolean = cbFree.isChecked,
                    included: Boolean = cbSubscription.isChecked,
                    paid: Boolean = cbPaid.isChecked,
                    royaltyFree: Boolean = cbRoyaltyFree.isChecked,
                    rightsManaged: Boolean = cbRightsManaged.isChecked
                ) {
                    var collections: Collection<String>? = if (!free && !included && !paid) null
                    else (if (free) freeCollections else emptyList()) +
                        (if (included) includedCollections else emptyList()) +
                        (if (paid) paidCollections + lockedCollections else emptyList())
                    var rights: Set<String>? = null
                    if (!royaltyFree || !rightsManaged) {
                        if (royaltyFree) rights = royaltyFreeCollections
                        else if (rightsManaged) rights = rightsManagedCollections
                    }
                    if (collections != null && rights != null) collections = collections.intersect(rights).toList()
                    else if (collections == null) collections = rights
                    updateCollections(collections, legacyCollectionIds)
                }

                // With syncCheckBoxes, the provider boxes are updated to match and collections are
                // left to the caller, which recomputes them itself. Otherwise collections are
                // rebuilt here.
                fun onSelectedProvidersChanged(selection: Set<String>, syncCheckBoxes: Boolean = false) {
                    selectedProviders.clear()
                    selectedProviders.addAll(selection)
                    if (selection.isEmpty()) userPrefs.putBooleanPref("userPrefsKeyKeepEmptyProvidersFor_$searchOptionsId", true)
                    userPrefs.putStringSetPref("prefsKeyLastSearchProvidersFor_$searchOptionsId", selection)
                    if (syncCheckBoxes) {
                        ignoreProviderChanges = true
                        for ((provider, _) in providers) {
                            // findViewWithTag relies on each provider box being tagged with its
                            // provider key below.
                            llProviders.findViewWithTag<CompoundButton>(provider).isChecked = selection.contains(provider)
                        }
                        ignoreProviderChanges = false
                    } else updateCollectionsOnCheckedChange()
                }

                for ((provider, specs) in providers) {
                    val cbProvider = llProviders.inflateInto(R.layout.item_search_provider, false) as CompoundButton
                    cbProvider.tag = provider
                    // The empty provider key, and photodexia on vector searches, get fixed labels;
                    // every other key is capitalized.
                    cbProvider.text = if (provider == "") "Shutterstock"
                    else if (searchType == "business/marketplace/search/Vector" && provider == "photodexia") "Icondexia"
                    else provider.capitalized()
                    cbProvider.isChecked = providersToSelect.contains(provider)
                    // Checking a provider also checks every category box it has content for, with
                    // filter logic suppressed so the selection is not trimmed. Cost boxes still
                    // update selectedCosts and refresh.
                    cbProvider.setOnCheckedChangeListener { _, isChecked ->
                        if (!ignoreProviderChanges) {
                            if (isChecked) providersToSelect.add(provider) else providersToSelect.remove(provider)
                            if (isChecked) {
                                ignoreFilterChanges = true
                                if (specs.any { royaltyFreeCollections.contains(it.collection) }) cbRoyaltyFree.isChecked = true
                                if (specs.any { rightsManagedCollections.contains(it.collection) }) cbRightsManaged.isChecked = true
                                if (specs.any { freeCollections.contains(it.collection) }) cbFree.isChecked = true
                                if (specs.any { includedCollections.contains(it.collection) }) cbSubscription.isChecked = true
                                ignoreFilterChanges = false
                            }
                            onSelectedProvidersChanged(providersToSelect)
                            if (isChecked && provider == "google" && selectedCollections.any { rightsManagedCollections.contains(it) } &&
                                !userPrefs.booleanPref("prefsKeyDoNotShowImageLicenseDisclaimer")
                            ) showImageLicenseDisclaimer()
                            // The paid disclaimer appears when a paid or locked model is selected,
                            // until the user opts out. While customizing, it needs a paid model in
                            // the selection.
                            if (isChecked && (paidModels + lockedModels).intersect(selectedCosts).isNotEmpty() &&
                                (workspaceForCustomization.isEmpty() || paidModels.intersect(selectedCosts).isNotEmpty()) &&
                                !userPrefs.booleanPref("prefsKeyDoNotShowPaidImageLicenseDisclaimer")
                            ) showPaidImageLicenseDisclaimer(paidModels, lockedModels)
                            refreshAll()
                        }
                    }
                    llProviders.addView(cbProvider)
                }

                // Initial state: every box is checked when cost filters are ignored. Otherwise a
                // rights box (one with no models) is checked when any of its collections is
                // selected, and a cost box when costs are empty or contain any of its models.
                fun setUpFilter(checkBox: CompoundButton, collections: Collection<String>, vararg models: String) {
                    checkBox.isChecked = if (ignoresCostFilters) true
                    else if (models.isEmpty()) collections.any { selectedCollections.contains(it) }
                    else selectedCosts.isEmpty() || models.any { selectedCosts.contains(it) }
                    filterModels.addAll(models)
                    checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                        if (models.isNotEmpty()) {
                            if (isChecked) selectedCosts.addAll(models)
                            else {
                                // Unchecking while costs are empty, meaning no filter, first fills
                                // the set with every non-legacy model of the boxes set up.
                                // Example: filterModels {f, s, p}, costs {}, and unchecking the
                                // box for {f} gives costs {s, p}.
                                if (selectedCosts.isEmpty()) selectedCosts.addAll(filterModels - legacyModels)
                                selectedCosts.removeAll(models)
                            }
                            userPrefs.putStringSetPref("prefsKeyLastSearchCostsFor_$searchOptionsId", selectedCosts)
                        }
                        if (!ignoreFilterChanges) {
                            if (!isChecked) {
                                // Drops providers that only this box's category covered, keeping
                                // those also covered by another checked box. Example: free
                                // providers {a, b}, included {b}, subscription checked, paid
                                // unchecked; unchecking free removes only a.
                                val providersToRemove = when (buttonView) {
                                    cbFree -> freeProviders - (if (cbSubscription.isChecked) includedProviders else emptySet()) -
                                        (if (cbPaid.isChecked) paidProviders else emptySet())
                                    cbSubscription -> includedProviders - (if (cbFree.isChecked) freeProviders else emptySet()) -
                                        (if (cbPaid.isChecked) paidProviders else emptySet())
                                    cbPaid -> paidProviders - (if (cbSubscription.isChecked) includedProviders else emptySet()) -
                                        (if (cbFree.isChecked) freeProviders else emptySet())
                                    cbRoyaltyFree -> royaltyFreeProviders - (if (cbRightsManaged.isChecked) rightsManagedProviders else emptySet())
                                    cbRightsManaged -> rightsManagedProviders - (if (cbRoyaltyFree.isChecked) royaltyFreeProviders else emptySet())
                                    else -> emptySet()
                                }
                                if (providersToSelect.removeAll(providersToRemove)) onSelectedProvidersChanged(providersToSelect, true)
                            }
                            // The changed box's new value is passed explicitly; the other values
                            // are read from the boxes.
                            updateCollectionsOnCheckedChange(
                                if (buttonView == cbFree) isChecked else cbFree.isChecked,
                                if (buttonView == cbSubscription) isChecked else cbSubscription.isChecked,
                                if (buttonView == cbPaid) isChecked else cbPaid.isChecked,
                                if (buttonView == cbRoyaltyFree) isChecked else cbRoyaltyFree.isChecked,
                                if (buttonView == cbRightsManaged) isChecked else cbRightsManaged.isChecked
                            )
                            // collections is this box's own list, so this condition can only hold
                            // for the rights-managed box.
                            if (isChecked && collections == rightsManagedCollections && selectedProviders.contains("google") &&
                                !userPrefs.booleanPref("prefsKeyDoNotShowImageLicenseDisclaimer")
                            ) showImageLicenseDisclaimer()
                            // With no cost filter, only checking the paid box itself counts as
                            // choosing paid content.
                            if (isChecked &&
                                (if (selectedCosts.isNotEmpty()) (paidModels + lockedModels).intersect(selectedCosts).isNotEmpty()
                                else buttonView == cbPaid) &&
                                (workspaceForCustomization.isEmpty() || paidModels.intersect(selectedCosts).isNotEmpty()) &&
                                !userPrefs.booleanPref("prefsKeyDoNotShowPaidImageLicenseDisclaimer")
                            ) showPaidImageLicenseDisclaimer(paidModels, lockedModels)
                        }
                        // Cost boxes refresh even during programmatic changes, because
                        // selectedCosts changed. Rights boxes refresh only on user changes.
                        if (models.isNotEmpty() || !ignoreFilterChanges) refreshAll()
                    }
                }

                // Cost boxes appear only with shutterstockEnabled and outside customization. A box
                // with no models is hidden.
                if (shutterstockEnabled && workspaceForCustomization.isEmpty()) {
                    if (freeModels.isEmpty()) cbFree.visibility = View.GONE
                    else setUpFilter(cbFree, freeCollections, *freeModels.toTypedArray())
                    if (includedModels.isEmpty()) cbSubscription.visibility = View.GONE
                    else setUpFilter(cbSubscription, includedCollections, *includedModels.toTypedArray())
                    val paidFilterModels = (paidModels + lockedModels).toMutableSet()
                    // Business users also get the upsell_content_pack model from the config under
                    // the paid box.
                    if (isBusinessUser) json.optStringOrNull("upsell_content_pack")?.let { paidFilterModels.add(it) }
                    if (paidFilterModels.isNotEmpty())
                        setUpFilter(cbPaid, (paidCollections + lockedCollections).toMutableSet(), *paidFilterModels.toTypedArray())
                    else cbPaid.visibility = View.GONE
                } else {
                    // With the cost section hidden, the boxes are set without listeners.
                    // updateCollectionsOnCheckedChange then sees free and included on, and paid on
                    // only when customizing, while filterModels still lists the models.
                    filterModels.addAll(freeModels + includedModels)
                    if (workspaceForCustomization.isNotEmpty() && shutterstockEnabled) filterModels.addAll(paidModels + lockedModels)
                    cbFree.isChecked = true
                    cbSubscription.isChecked = true
                    cbPaid.isChecked = workspaceForCustomization.isNotEmpty()
                    view.findViewById<View>(R.id.llCost).visibility = View.GONE
                }
                setUpFilter(cbRoyaltyFree, royaltyFreeCollections)
                setUpFilter(cbRightsManaged, rightsManagedCollections)

                val orientations = LinkedHashSet<String>()

                // Each box adds its orientation to the full list; it starts checked when nothing
                // is selected or when its orientation is selected.
                fun setUpOrientation(checkBox: CompoundButton, orientation: String) {
                    orientations.add(orientation)
                    checkBox.isChecked = selectedOrientations.isEmpty() || selectedOrientations.contains(orientation)
                    checkBox.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            selectedOrientations.add(orientation)
                            // All orientations checked is stored as empty, meaning no filter.
                            // Example: with orientations {portrait, landscape} and nothing
                            // selected, unchecking portrait gives {landscape}; checking it again
                            // gives size 2, which equals 2, so the set becomes {}.
                            if (selectedOrientations.size == orientations.size) selectedOrientations.clear()
                        } else {
                            if (selectedOrientations.isEmpty()) selectedOrientations.addAll(orientations)
                            selectedOrientations.remove(orientation)
                        }
                        userPrefs.putStringSetPref("prefsKeyLastSearchOrientationsFor_$searchOptionsId", selectedOrientations)
                        refreshAll()
                    }
                }

                setUpOrientation(view.findViewById(R.id.cbPortrait), "portrait")
                setUpOrientation(view.findViewById(R.id.cbLandscape), "landscape")
                if (!searchFiltersUnlocked()) {
                    // Without unlocked filters, every compound button under sv is disabled except
                    // the type controls and the paid box.
                    view.findViewById<View>(R.id.sv).descendants().filter { it is CompoundButton }.forEach {
                        val button = it as CompoundButton
                        if (button.id != R.id.tvType && button.id != R.id.rgType && button.id != R.id.rbPhotos &&
                            button.id != R.id.rbIllustrations && button.id != R.id.cbPaid
                        ) button.isEnabled = false
                    }
                }
                builder.setView(view)
                // showIfPossible may return null, in which case no dialog reference is kept.
                builder.showIfPossible()?.let {
                    dialog = it
                    it.setOnDismissListener { dialog = null }
                    popup.button.ok.set(it.getButton(DialogInterface.BUTTON_POSITIVE))
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
            error = t
        }
        // Errors reach contactSupport only when there is an activity; without one, the error is
        // dropped after logging.
        if (error != null) {
            val activity = hostActivity
            if (activity != null) {
                activity.contactSupport(exception = error)
                return Unit
            }
        }
        return null
    }

    /**
     * Starts from the cached providers. Logged-out users with an empty cache instead get a fixed
     * placeholder map whose specs have empty segments. A copy is returned, so removing keys never
     * changes the cache.
     */
    private fun availableProviders(): Map<String, List<String>> {
        var providers = Cache.imageProviders
        if (providers.isEmpty() && !isLoggedIn) {
            val specs = listOf("___")
            providers = linkedMapOf(
                "" to specs,
                "pixabay" to specs,
                "photodexia" to specs,
                "unsplash" to specs,
                "google" to specs
            )
        }
        val result = providers.toMutableMap()
        // SHUTTERSTOCK_PROVIDER is the empty key, so it is removed when shutterstockEnabled is
        // false.
        if (!shutterstockEnabled) result.remove("")
        // Automation illustration searches drop photodexia unless automationUsesPhotodexia is set.
        if (searchType == "business/marketplace/search/Illustration" && automationFlow && !automationUsesPhotodexia)
            result.remove("photodexia")
        return result
    }

    /**
     * With shutterstockEnabled, the set is SHUTTERSTOCK_PROVIDER plus photodexia unless
     * hidesPhotodexia is set. Without it, a customization workspace gets pixabay and photodexia.
     */
    private fun defaultProviders(): Set<String> =
        if (shutterstockEnabled) {
            mutableSetOf("").apply { if (!hidesPhotodexia) add("photodexia") }
        } else if (workspaceForCustomization.isNotEmpty() ||
            screen != Screen.STICKER_PICKER && defaultSearchType == "business/marketplace/search/Vector"
        ) {
            mutableSetOf("pixabay", "photodexia")
        } else setOf("photodexia")

    /**
     * A customization workspace, isProPlus() or hasPremiumAccess unlocks every filter. Otherwise
     * the dialog disables most controls.
     */
    private fun searchFiltersUnlocked(): Boolean = workspaceForCustomization.isNotEmpty() || isProPlus() || hasPremiumAccess

    /**
     * Uses the same preference key that callers check before showing it, so opting out stops later
     * calls.
     */
    private fun showImageLicenseDisclaimer() {
        hostActivity?.showDoNotShowAgainDialog(
            "prefsKeyDoNotShowImageLicenseDisclaimer",
            R.string.attention,
            R.string.please_note_that_you_are_responsible_for_checking_the_terms_of_use_on_images_from_google
        )
    }

    /**
     * The text depends on shutterstockEnabled and the models. With shutterstockEnabled and no paid
     * models, it names a locked model as the upgrade target. With paid models, it quotes the stock
     * image count and adds the own-image count when locked models exist. Without
     * shutterstockEnabled, business users and other users get different texts.
     */
    private fun showPaidImageLicenseDisclaimer(paidModels: Set<String>, lockedModels: Set<String>) {
        // Clamped to at least 1, so the message never quotes zero million images.
        val ownMillions = max(1, ownImageMillions())
        val shutterstock = shutterstockEnabled
        val activity = hostActivity ?: return
        val title = if (paidModels.isEmpty() && isBusinessUser) stringOf(R.string.unlimited_chatgpt_and_premium_images)
        else if (shutterstock) stringOf(R.string.attention)
        else ""
        val message = if (shutterstock) {
            val details = if (paidModels.isEmpty()) {
                // Picks the first locked model whose name lacks "content" and that the active
                // company does not own; "Business" is used when none qualifies.
                val lockedModel = lockedModels.firstOrNull { !it.contains("content") && !activeCompany.ownsContent(it) }
                formatStringOf(
                    R.string.by_enabling_this_filter_purchase_any_of_our_d1_million_images_from_s2_etc,
                    ownMillions,
                    lockedModel?.capitalized() ?: "Business"
                )
            } else {
                formatStringOf(
                    R.string.by_enabling_this_filter_you_will_have_the_option_to_purchase_from_d_million_images,
                    ImageStats.shutterstockMillions()
                ) + if (lockedModels.isNotEmpty())
                    "\n" + formatStringOf(R.string.additionally_you_may_access_an_extra_d_million_images_etc, ownMillions)
                else ""
            }
            details + "\n" + stringOf(R.string.you_can_hide_the_paid_content_any_time_etc)
        } else if (isBusinessUser) stringOf(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
        else formatStringOf(R.string.try_s_for_free_to_get_access_to_millions_more_etc, "Acme Pro")
        activity.showDoNotShowAgainMessage("prefsKeyDoNotShowPaidImageLicenseDisclaimer", title, message)
    }

    /**
     * Provider and model keys plus the load-guard state, shared by every implementer in the
     * process.
     */
    companion object {
        const val SHUTTERSTOCK_PROVIDER = ""
        const val PIXABAY = "pixabay"
        const val PHOTODEXIA = "photodexia"
        const val UNSPLASH = "unsplash"
        const val GOOGLE = "google"
        const val NOUN_PROJECT = "noun_project"
        const val FREE = "free"
        const val ONEOFF = "oneoff"
        const val SUBSCRIPTION = "subscription"
        const val EMPTY_VALUE = ""
        const val NO_SHUTTERSTOCK = "_no_shutterstock"
        const val COMPANY_PREFIX = "_company_"

        var providersLoaded = false

        /**
         * Guards loadingProviders and pendingCallbacks. Callbacks queued under it run inside it
         * when loading ends.
         */
        val lock = Any()
        var loadingProviders = false
        val pendingCallbacks = mutableListOf<PendingProvidersCallback>()
    }
}

/** Parses a JSON array of strings, retrying once without duplicate keys if the first attempt fails on them. */
private fun parseStringSet(json: String, parser: Gson = gson): Set<String>? {
    // The TypeToken keeps the Set<String> element type available to Gson at runtime.
    val type = object : TypeToken<Set<String>>() {}.type
    // Cancellation is rethrown. Any other failure is kept as a Result so it can be checked for the
    // duplicate-key case.
    val parsed: Result<Set<String>?> = try {
        Result.success(parser.fromJson<Set<String>?>(json, type))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }
    // A successful parse returns at once, including a null result for the JSON literal null.
    val error = parsed.exceptionOrNull() ?: return parsed.getOrNull()
    // Only a JsonSyntaxException whose message mentions a duplicate key gets the retry. Any other
    // failure is reported and yields null.
    if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
        logWarning("Duplicate JSON key, falling back to remove duplicates and retry", error)
        val retried: Result<Set<String>?> = try {
            // Parses into a plain object tree with the given parser, serializes it back, and
            // parses that text with the default gson into the set.
            Result.success(parser.fromJson(json, object : TypeToken<Any>() {})?.let {
                gson.fromJson<Set<String>?>(it.toJsonString(), type)
            })
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        // A failed retry is reported with the type and the input JSON and yields null, which
        // getMarketplaceConfig treats as a missing array.
        retried.exceptionOrNull()?.let {
            reportException(Exception("" + type + " cannot be deserialized from " + json, it))
            return null
        }
        return retried.getOrNull()
    }
    reportException(Exception("" + type + " cannot be deserialized from " + json, error))
    return null
}
