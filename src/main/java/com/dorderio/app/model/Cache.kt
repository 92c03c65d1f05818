/*
 * Keeps the app's shared in-memory state in one singleton: companies, industries, brand kit
 * collections, projects, formats, prices and other keyed lists and maps, some of them backed by
 * SharedPreferences. A few getters (companies, companiesById, memberPermissions) load lazily from
 * preferences while their field is null, and most collection setters store a concurrent copy of
 * what they are given. Assigning companies drops companiesById so the id map is rebuilt from the
 * new list. clearCache empties most of this state and also resets fonts, the formats repository,
 * the design pinger's message and project pages. applyUserDetails normalises the user's detail
 * entries, stores them, and for the current user pushes language, country, name and picture into
 * app-wide preferences before applying the locale. Many properties further down are aliases that
 * read or write the same backing fields, so a change made through one name shows through all of
 * them.
 */
package com.dorderio.app.model

import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentUserHash
import com.dorderio.app.utilities.deviceLocale
import com.dorderio.app.utilities.groupStrings
import com.dorderio.app.utilities.hasLocalAccount
import com.dorderio.app.utilities.hasSubscription
import com.dorderio.app.utilities.isNewUser
import com.dorderio.app.utilities.isSubscriptionExpired
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.saveSeenPages
import com.dorderio.app.utilities.setAppLocale
import com.dorderio.app.utilities.showsAllSizes
import com.dorderio.app.utilities.toImageUrl
import com.dorderio.app.utilities.toStrings
import com.dorderio.app.utilities.updateAppLocale
import com.dorderio.app.utilities.usableCompany
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.usesGeneratedTemplates
import com.dorderio.app.utilities.usesSubIndustries
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.setInt
import com.dorderio.core.base.setString
import com.dorderio.core.util.countryCodeToAlpha3
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.languageCode
import com.dorderio.core.util.logException
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.parseGson
import com.dorderio.core.util.toJsonBody
import com.google.gson.reflect.TypeToken
import java.util.Stack
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object, so one instance per process. Most of its collections are ConcurrentHashMap or
 * CopyOnWriteArrayList, but keyedSessions, keyedStrings, doubleValues and nestedDoubles are plain
 * maps.
 */
object Cache {
    /** Cache of [Company.companyId] to [Company]. */
    var companiesById: MutableMap<Long, Company>? = null
        get() {
            // The map is built on first read and kept until the companies setter or a caller sets
            // it back to null. If companies is null at that moment, an empty map is cached.
            if (field == null) {
                // A LinkedHashMap keeps the order of the companies list.
                val c = LinkedHashMap<Long, Company>()

                companies?.forEach {
                    // Each entry holds whatever usableCompany returns for that id. Ids for which
                    // it returns null are left out, so the map can have fewer entries than
                    // companies.
                    usableCompany(it.companyId, true)?.let { usableClone ->
                        c[usableClone.companyId] = usableClone
                    }
                }

                // Even an empty map is kept here, so later reads do not rebuild it until the field
                // is reset.
                field = c
            }

            return field
        }

    /** Cache of the user's companies, loaded from preferences while unset. */
    var companies: List<Company>? = null
        get() {
            // Only reached while the field is null. An empty stored string or a parse failure
            // leaves it null, so the next read tries the preferences again.
            if (field == null) {
                prefs().getString("prefsKeyCompaniesJsonString").let {
                    if (it.isNotEmpty())
                        try {
                            // Each array element is turned into a Company. If any element fails,
                            // nothing is assigned, even for the elements that parsed.
                            field = mutableListOf<Company>().apply {
                                JSONArray(it).mapObjectsTo(this) { joCompany ->
                                    Company(joCompany)
                                }
                            }
                        } catch (tr: Throwable) {
                            // kotlinx.coroutines' CancellationException is this class on the JVM,
                            // so coroutine cancellation is passed on rather than logged and
                            // swallowed.
                            if (tr is CancellationException) throw tr
                            logException(6, tr)
                        }
                }
            }

            return field
        }
        set(v) {
            field = v

            // Every assignment drops the id map so it is rebuilt from the new list. Clearing or
            // emptying the list also drops the stored JSON, so the getter cannot reload stale
            // companies. A non-empty value is not persisted here.
            companiesById = null
            if (v.isNullOrEmpty()) {
                prefs().removeKey("prefsKeyCompaniesJsonString")
            }
        }

    /**
     * The stored value is returned only for an active, unexpired subscription, and in that case it
     * may be null. A company with an account manager gets Int.MAX_VALUE. Any other case gets the
     * support member limit plus one, e.g. 4 if that limit were 3.
     */
    var defaultLimit: Int? = null
        get() {
            return if (currentCompany()?.hasAccountManager == true)
                Int.MAX_VALUE
            else if (hasSubscription() && !isSubscriptionExpired())
                field
            else
                SupportContact.memberLimit + 1
        }

    /**
     * A company with an account manager gives 0. Otherwise the stored value wins, and only while
     * it is null is a count derived from the cached members.
     */
    var cachedLimit: Int? = null
        get() = if (currentCompany()?.hasAccountManager == true)
            0
        else
            field ?: run {
                // The match holds in defaultLimit's no-subscription branch, or when a
                // subscription's stored limit happens to equal it. Example: 2 cached members of
                // the current company give 3.
                if (defaultLimit == SupportContact.memberLimit + 1)
                    // return@run leaves the run block with the count. With no current company or
                    // no cached members, the block falls through to null.
                    currentCompany()?.let { company ->
                        companyMembers[company.companyId]?.let { return@run it.size + 1 }
                    }
                null
            }

    /**
     * Outside prod and staging, and with sub-industries off, reads ignore the stored list and get
     * these five fixed entries. The setter still stores the value and derives the lists below from
     * it.
     */
    var industries: List<Industry>? = null
        get() = if (AppConfig.prod || AppConfig.staging || usesSubIndustries()) {
            field
        } else {
            listOf(
                Industry(subDomain = "qa-industries"),
                Industry(subDomain = "tennis"),
                Industry(subDomain = "industry-one"),
                Industry(subDomain = "industry-two"),
                Industry(subDomain = "other")
            )
        }
        set(value) {
            // The order matters. topIndustries is derived first, then topIndustryOptions from it,
            // and then industryOptions looks up topIndustryOptions.
            field = value

            // Top-level industries are the ones with a null parentDomain. A null value makes
            // topIndustries null.
            topIndustries = value?.let { all ->
                val sub = all.filter { it.parentDomain == null }

                // Each child is attached to the top-level entry whose subDomain equals the child's
                // parentDomain. Children with a null subDomain or id, or with no such parent, are
                // attached nowhere. The parent objects are changed in place, so assigning a list
                // that reuses them appends to their existing subIndustries.
                if (usesSubIndustries()) {
                    (all.asSequence() - sub.toList()).forEach { industry ->
                        if (industry.subDomain != null && industry.id != null)
                            sub.find {
                                it.subDomain == industry.parentDomain
                            }?.let { parent ->
                                parent.subIndustries?.let {
                                    // The parent already has children, so this one is appended.
                                    it += industry
                                } ?: run {
                                    // First child of this parent: a new list is created.
                                    parent.subIndustries = mutableListOf(industry)
                                }
                            }
                    }
                }

                sub
            }

            // Reads topIndustries through its getter. It is already set by this point.
            topIndustryOptions = topIndustries?.map { it.option }

            // Keeps the order of value. A child contributes its own option, and a top-level
            // industry contributes the option from topIndustryOptions whose domain equals its
            // subDomain, or nothing if none matches. This lookup goes through the getter, so
            // outside prod and staging without sub-industries it searches the fixed two-entry
            // list.
            industryOptions = value?.mapNotNull { if (it.parentDomain != null) it.option else topIndustryOptions?.find { io -> io.domain == it.subDomain } }
        }

    /** The industries' workspaces, which name the business sections by their company. */
    val workspaceLabels: List<Industry>? get() = industries

    /**
     * Only the industries setter assigns this field.
     */
    var topIndustries: List<Industry>? = null
        private set

    /**
     * Outside prod and staging, and without sub-industries, reads fall back to topIndustryOptions
     * and the stored value is ignored.
     */
    var industryOptions: List<IndustryOption>? = null
        get() = if (AppConfig.prod || AppConfig.staging || usesSubIndustries()) {
            field
        } else {
            topIndustryOptions
        }
        private set

    /**
     * Outside prod and staging, and without sub-industries, reads return two fixed options built
     * from these subdomains.
     */
    var topIndustryOptions: List<IndustryOption>? = null
        get() = if (AppConfig.prod || AppConfig.staging || usesSubIndustries()) {
            field
        } else {
            listOf(
                Industry(subDomain = "qa-industries").option,
                Industry(subDomain = "industry-one").option
            )
        }
        private set

    /**
     * The map is stored as a ConcurrentHashMap copy, so later changes to the caller's map are not
     * seen here. ConcurrentHashMap throws on null keys or values.
     */
    var assetMap: Map<String, LibraryAsset>? = null
        set(value) {
            field = value?.let { ConcurrentHashMap(it) }
        }

    /**
     * Stored as a CopyOnWriteArrayList copy, so iteration works on a snapshot while other threads
     * write.
     */
    var assetList: MutableList<OurAd>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var digitalCards: MutableList<DigitalCard>? = null
        set(value) {
            // The list is copied. The count below is written only for a non-null value, so
            // assigning null leaves the last stored count in place.
            field = value?.let { CopyOnWriteArrayList(it) }

            if (value != null)
                userPreferences().setInt("prefsKeyDigitalCardCreatedMap", value.size)
        }

    /**
     * Never null. The setter copies the outer map into a ConcurrentHashMap, but the lists inside
     * are the caller's.
     */
    var companyLogos: MutableMap<String, List<CompanyLogo>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }

    var sessions: MutableList<ScheduledPost>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    /**
     * While the field is null, reads load the object from preferences if the key exists. Otherwise
     * null is returned and the preferences are checked again on the next read.
     */
    var memberPermissions: JSONObject? = null
        get() {
            if (field == null && prefs().contains("member_permissions"))
                field = JSONObject(prefs().getString("member_permissions"))

            return field
        }
        set(value) {
            // Persisted before the field is set. Assigning null deletes the stored copy, so
            // clearCache also wipes it from preferences.
            if (value != null)
                prefs().setString("member_permissions", value.toString())
            else
                prefs().removeKey("member_permissions")

            field = value
        }

    /**
     * When showsAllSizes() is true, reads return ALL_SIZES whatever was stored.
     */
    var unitFilter: UnitFilter? = null
        get() = if (showsAllSizes()) UnitFilter.ALL_SIZES else field

    var brandKitGroups: MutableList<BusinessCategory> = CopyOnWriteArrayList()
    var groupList: MutableList<BusinessCategory> = CopyOnWriteArrayList()

    /**
     * Sorts a new copy of groupList on each read, so the result does not follow later changes to
     * groupList.
     */
    val sortedGroups: List<BusinessCategory> get() = groupList.sortedWith(BusinessCategory.comparator)

    var companyBrandKitFonts: MutableList<BrandKitFont>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var userBrandKitFonts: MutableList<BrandKitFont>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var companyBrandKitColors: MutableList<BrandKitColor>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var userBrandKitColors: MutableList<BrandKitColor>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var companyBrandKitPalettes: MutableList<BrandKitPalette>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var userBrandKitPalettes: MutableList<BrandKitPalette>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var companyBrandKitContent: MutableList<BrandKitContent>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var userBrandKitContent: MutableList<BrandKitContent>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var companyBrandKitFontFamilies: MutableList<FontFamily>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    var userBrandKitFontFamilies: MutableList<FontFamily>? = null
        set(value) {
            field = value?.let { CopyOnWriteArrayList(it) }
        }

    /**
     * The outer map is copied, but the asset lists inside are the same instances the caller
     * passed.
     */
    var companyBrandKitLicenses: Map<String, MutableList<BrandKitAsset>>? = null
        set(value) {
            field = value?.let { ConcurrentHashMap(it) }
        }

    var userBrandKitLicenses: Map<String, MutableList<BrandKitAsset>>? = null
        set(value) {
            field = value?.let { ConcurrentHashMap(it) }
        }

    var pendingFonts: Map<String, List<SmartAsset>>? = null
        set(value) {
            field = value?.let { ConcurrentHashMap(it) }
        }

    /**
     * This setter and the ones for the other brand kit maps keyed by Long copy only the outer map.
     * clearCache empties all of these maps.
     */
    var companyBrandKitFolders: MutableMap<Long, MutableList<BrandKitFolder>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var userBrandKitFolders: MutableMap<Long, MutableList<BrandKitFolder>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }

    var userBrandKitVideos: MutableMap<Long, MutableList<BrandKitVideo>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var companyBrandKitImages: MutableMap<Long, MutableList<BrandKitImage>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var userBrandKitImages: MutableMap<Long, MutableList<BrandKitImage>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var companyBrandKitLogos: MutableMap<Long, MutableList<BrandKitLogo>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var userBrandKitLogos: MutableMap<Long, MutableList<BrandKitLogo>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var companyBrandKitVideos: MutableMap<Long, MutableList<BrandKitVideo>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var companyBrandKitTexts: MutableMap<Long, MutableList<BrandKitText>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var userBrandKitTexts: MutableMap<Long, MutableList<BrandKitText>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var companyBrandKitIcons: MutableMap<Long, MutableList<BrandKitIcon>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }
    var userBrandKitIcons: MutableMap<Long, MutableList<BrandKitIcon>> = ConcurrentHashMap()
        set(value) {
            field = ConcurrentHashMap(value)
        }

    /** Keys of the screens that use the user projects endpoint. */
    val userProjectScreens: List<String> = listOf(
            Screen.USER_PROJECTS.key
    )

    /**
     * Project lists by key; clearCache empties this map.
     */
    val projectsByKey: MutableMap<String, MutableList<Project>> = ConcurrentHashMap()

    const val folderPrefix = "Folder_"
    val folderItems: MutableMap<String, List<ProjectFolder>> = ConcurrentHashMap()
    val folderStacks: MutableMap<String, Stack<ProjectFolder>> = ConcurrentHashMap()

    /**
     * clearCache keeps these entries when asked to keep formats and templates.
     * clearGeneratedTemplates removes only the generated-template keys.
     */
    val formatsByKey: MutableMap<String, List<SizeHolder>> = ConcurrentHashMap()

    /**
     * clearCache does not empty this map.
     */
    val mediaByKey: MutableMap<String, List<Media>> = ConcurrentHashMap()

    const val searchPrefix = "Search_"
    val searchResults: MutableMap<String, List<Licenseable>> = ConcurrentHashMap()

    val stringListsByKey: MutableMap<String, List<String>> = ConcurrentHashMap()

    /**
     * Pagination state by key, emptied by clearCache.
     */
    val cachedItems: MutableMap<String, PaginationData> = ConcurrentHashMap()

    val jsonCache: MutableMap<String, JSONObject> = ConcurrentHashMap()

    /**
     * cachedLimit counts the entries stored here for the current company.
     */
    val companyMembers: MutableMap<Long, MutableList<WorkspaceUser>> = ConcurrentHashMap()
    /**
     * clearCache does not empty this map.
     */
    val companyFieldMaps: MutableMap<Long, Map<String, TemplateCollection2>> = ConcurrentHashMap()

    val pendingItems: MutableMap<String, List<TemplatePlaceholderGroup>> = ConcurrentHashMap()
    val companyItems: MutableMap<Long, List<TemplatePlaceholderGroup>> = ConcurrentHashMap()
    val companyItemsAlt: MutableMap<Long, List<TemplatePlaceholderGroup>> = ConcurrentHashMap()
    val keyedFilters: MutableMap<String, List<MlsResult>> = ConcurrentHashMap()
    /**
     * clearCache does not empty this map.
     */
    val keyedDesigns: MutableMap<String, MutableList<PostalAddress>> = ConcurrentHashMap()
    val stringPrefs: MutableMap<String, String> = ConcurrentHashMap()
    val idList: MutableList<Long> = CopyOnWriteArrayList()
    /**
     * These four are plain maps rather than concurrent ones. keyedStrings, doubleValues and
     * nestedDoubles keep insertion order. clearCache empties the first three but not
     * nestedDoubles.
     */
    val keyedSessions: MutableMap<String, MutableList<ScheduledPost.Board>> = HashMap()
    val keyedStrings: MutableMap<String, List<String>> = LinkedHashMap()
    val doubleValues: MutableMap<String, Double> = LinkedHashMap()
    val nestedDoubles: MutableMap<String, MutableMap<String, MutableMap<String, Double>>> = LinkedHashMap()

    // The names part of the code reads these caches under.

    /** The user's details by type, as in [getDetails]. */
    val brandKitValues: Map<String, Collection<String>>? get() = getDetails()

    /** The same as [brandKitValues]. */
    val userProfileValues: Map<String, Collection<String>>? get() = getDetails()

    /** The same as [brandKitValues]. */
    fun detailsDescriptors(): Map<String, Collection<String>>? = getDetails()

    /** The members of each workspace, by company id. */
    val workspaceUsers: MutableMap<Long, MutableList<WorkspaceUser>> get() = companyMembers

    /**
     * The user's profile assets (texts, images, icons, colours) by the user-details key that
     * template placeholders name; null until they are loaded.
     */
    @Volatile
    var userProfileAssets: Map<String, Any>? = null

    /** The video project open in the video editor; null while none is. */
    @Volatile
    var activeVideoProject: VideoProject? = null

    /** The scheduled posts. */
    var scheduledPosts: MutableList<ScheduledPost>?
        get() = sessions
        set(value) {
            // Goes through sessions' setter, so the stored list is a CopyOnWriteArrayList copy.
            sessions = value
        }

    /** The project folders, by data key. */
    val projectFolders: MutableMap<String, List<ProjectFolder>> get() = folderItems

    /** The same as [projectFolders]. */
    val foldersByCompanyId: MutableMap<String, List<ProjectFolder>> get() = folderItems

    /** The projects, by data key. */
    val projects: MutableMap<String, MutableList<Project>> get() = projectsByKey

    /** The collections each image provider offers, by provider. */
    val imageProviders: MutableMap<String, List<String>> get() = stringListsByKey

    /** Found elements, by search key. */
    val editorElements: MutableMap<String, List<Licenseable>> get() = searchResults

    /** Cached endpoint responses, by url. */
    val endpointResults: MutableMap<String, String> get() = stringPrefs

    /** The suffix of keys that keep this environment's data apart, as in [getEnvironmentSuffix]. */
    val keySuffix: String get() = getEnvironmentSuffix()

    /**
     * The function form and the keySuffix property return the same value.
     */
    fun keySuffix(): String = getEnvironmentSuffix()

    fun prefsKeySuffix(): String = getEnvironmentSuffix()

    val formatsKeySuffix: String get() = getEnvironmentSuffix()

    /** The number of workspace members plus one, as in [cachedLimit]. */
    val companyMemberCount: Int? get() = cachedLimit

    /** The member limit plus one, as in [defaultLimit]. */
    val companySeatLimit: Int? get() = defaultLimit

    /** Seats taken in the workspace, counted like [totalSeats]; null while unknown. */
    fun usedSeats(): Int? = companyMemberCount

    /** Seats the workspace has; null while unknown. */
    fun totalSeats(): Int? = companySeatLimit

    /** Ids of the templates the user unlocked or bought. */
    val ownedTemplates: MutableList<Long> get() = idList

    /** The same as [ownedTemplates]. */
    val purchasedTemplateIds: MutableList<Long> get() = idList

    /** The same as [ownedTemplates]. */
    val unlockedTemplateIds: MutableList<Long> get() = idList

    /** Placeholder sections of template automations, by template id. */
    val templateSections: MutableMap<Long, List<TemplatePlaceholderGroup>> get() = companyItems

    /** Placeholder sections of collection automations, by campaign id. */
    val campaignSections: MutableMap<Long, List<TemplatePlaceholderGroup>> get() = companyItemsAlt

    /** Placeholder sections of workspace automations, by workspace id. */
    val workspaceSections: MutableMap<String, List<TemplatePlaceholderGroup>> get() = pendingItems

    /** Address suggestions, by language, country and query. */
    val addressSuggestions: MutableMap<String, MutableList<PostalAddress>> get() = keyedDesigns

    /** Subscription prices by plan, period and currency. */
    val subscriptionPrices: MutableMap<String, MutableMap<String, MutableMap<String, Double>>> get() = nestedDoubles

    /** The paper size unit, as in [unitFilter]. */
    val paperMeasureUnit: UnitFilter? get() = unitFilter

    /** The top-level industries. */
    val rootIndustries: List<Industry>? get() = topIndustries

    /** The same as [rootIndustries]. */
    val defaultIndustryOptions: List<Industry>? get() = topIndustries

    /** Whether any formats are cached. */
    val formatsCached: Boolean get() = formatsByKey.isNotEmpty()

    /** The business categories. */
    val categories: List<BusinessCategory>? get() = groupList

    /** The company's smart text assets (such as the "feed"), by kind. */
    val companyTextAssets: Map<String, List<SmartAsset>>? get() = pendingFonts

    /** The same as [brandKitValues]. */
    val onboardingAnswers: Map<String, Collection<String>>? get() = getDetails()

    /** The same as [brandKitValues]. */
    val accountSetupAnswers: Map<String, Collection<String>>? get() = getDetails()

    /** The same as [brandKitValues]. */
    val userProjects: Map<String, Collection<String>>? get() = getDetails()

    /** The same as [brandKitValues]. */
    fun fieldErrors(): Map<String, Collection<String>>? = getDetails()

    /** The user's companies, as in [companies]. */
    val companyData: List<Company>? get() = companies

    /** The same as [workspaceUsers]. */
    val companyUsers: MutableMap<Long, MutableList<WorkspaceUser>> get() = companyMembers

    /** Pagination state, by data key. */
    val paginationDataMap: MutableMap<String, PaginationData> get() = cachedItems

    /** The same as [userProjectScreens]. */
    val projectListKeys: List<String> get() = userProjectScreens

    /** Product prices by plan, period and currency. */
    val productPrices: MutableMap<String, MutableMap<String, MutableMap<String, Double>>> get() = nestedDoubles

    /** The boards of the user's scheduler accounts, by account. */
    val schedulerAccounts: MutableMap<String, MutableList<ScheduledPost.Board>> get() = keyedSessions

    /** Media lists, by key. */
    val media: MutableMap<String, List<Media>> get() = mediaByKey

    /** The app ads. */
    val ourAds: MutableList<OurAd>? get() = assetList

    /** The same as [ownedTemplates]. */
    val cachedItemIds: MutableList<Long> get() = idList

    /** The same as [unitFilter]. */
    val cachedUnitFilter: UnitFilter? get() = unitFilter

    /** The same as [unitFilter]. */
    val paperUnit: UnitFilter? get() = unitFilter

    /** The cached formats, by key. */
    val formatSettings: MutableMap<String, List<SizeHolder>> get() = formatsByKey

    /**
     * The templates (and formats) of each screen, by data key, for the callers that change the
     * stored lists in place; the lists stored there are ArrayLists.
     */
    @Suppress("UNCHECKED_CAST")
    val templates: MutableMap<String, MutableList<SizeHolder>>
        get() = formatsByKey as MutableMap<String, MutableList<SizeHolder>>

    /** The smart assets (feeds) of the company, as in [companyTextAssets]. */
    val eeTextMasterMetadata: Map<String, List<SmartAsset>>? get() = pendingFonts

    /** User profiles (as JSON), by user id. */
    val users: MutableMap<String, JSONObject> get() = jsonCache

    /** The same as [users]. */
    val userProfiles: MutableMap<String, JSONObject> get() = jsonCache

    /** The licensed brand kit assets of the user and the company, by license id. */
    @get:JvmName("allAssetsByLicense")
    val allAssets: Map<String, MutableList<BrandKitAsset>>
        get() = (userBrandKitLicenses ?: emptyMap()) + (companyBrandKitLicenses ?: emptyMap())

    /** The same as [allAssets]. */
    val licensedAssets: Map<String, MutableList<BrandKitAsset>> get() = allAssets

    /** The same as [allAssets]. */
    val ownedLicenses: Map<String, MutableList<BrandKitAsset>> get() = allAssets

    /**
     * The JVM name avoids a clash with the digitalCards property's generated setter. The call goes
     * through that setter, so the list is copied and its size is stored.
     */
    @JvmName("assignDigitalCards")
    fun setDigitalCards(cards: MutableList<DigitalCard>?) {
        digitalCards = cards
    }

    /**
     * Same as assigning sessions: the list is copied, and null clears it.
     */
    fun updateScheduledPosts(posts: MutableList<ScheduledPost>?) {
        sessions = posts
    }

    @JvmStatic
    fun createCompany(joCompany: JSONObject): Company = Company(joCompany)

    /** The same as [applyUserDetails]. */
    fun updateDetails(joUser: JSONObject, details: JSONArray, userPrefs: SharedPreferences) =
        applyUserDetails(joUser, details, userPrefs)

    /** Applies the user's details to the preferences [host]. */
    fun updateUser(joUser: JSONObject, host: SharedPreferences = userPreferences()) =
        applyUserDetails(joUser, userPrefs = host)

    /** The same as [clearCache]. */
    fun clear() = clearCache()

    /** The same as [clearCache]. */
    fun invalidate() = clearCache()

    /**
     * These JVM names avoid clashes with the getters generated for the matching properties.
     */
    @JvmName("sortedGroupsList")
    fun getSortedGroups(): List<BusinessCategory> = sortedGroups

    @JvmName("industryOptionsList")
    fun getIndustryOptions(): List<IndustryOption>? = industryOptions

    @JvmName("memberPermissionsObject")
    fun getMemberPermissions(): JSONObject? = memberPermissions

    /**
     * Drops session data but not companies, companiesById, industries, groupList, brandKitGroups,
     * companyLogos, pendingFonts, mediaByKey, companyFieldMaps, keyedDesigns, nestedDoubles,
     * userProfileAssets or activeVideoProject.
     */
    fun clearCache(keepFormatsAndTemplates: Boolean = false) {
        projectsByKey.clear()
        folderItems.clear()
        folderStacks.clear()

        // With keepFormatsAndTemplates true, cached formats survive here and in the formats
        // repository below.
        if (!keepFormatsAndTemplates)
            formatsByKey.clear()

        searchResults.clear()
        stringListsByKey.clear()
        cachedItems.clear()
        jsonCache.clear()
        companyMembers.clear()
        pendingItems.clear()
        companyItems.clear()
        companyItemsAlt.clear()
        keyedFilters.clear()
        stringPrefs.clear()
        idList.clear()
        keyedSessions.clear()
        keyedStrings.clear()
        doubleValues.clear()

        if (!keepFormatsAndTemplates)
            Dorderio.formatsRepository.clearFormats()

        // These assignments go through the setters. memberPermissions = null also removes the
        // stored permissions, while digitalCards = null leaves its stored count.
        sessions = null
        memberPermissions = null
        unitFilter = null
        companyBrandKitFolders.clear()
        userBrandKitFolders.clear()
        companyBrandKitImages.clear()
        userBrandKitImages.clear()
        companyBrandKitLogos.clear()
        userBrandKitLogos.clear()
        companyBrandKitVideos.clear()
        userBrandKitVideos.clear()
        companyBrandKitTexts.clear()
        userBrandKitTexts.clear()
        companyBrandKitIcons.clear()
        userBrandKitIcons.clear()
        companyBrandKitFonts = null
        userBrandKitFonts = null
        companyBrandKitColors = null
        userBrandKitColors = null
        companyBrandKitPalettes = null
        userBrandKitPalettes = null
        companyBrandKitContent = null
        userBrandKitContent = null
        companyBrandKitFontFamilies = null
        userBrandKitFontFamilies = null
        companyBrandKitLicenses = null
        userBrandKitLicenses = null
        assetMap = null
        assetList = null
        // Nulling the fields only clears stored values. defaultLimit and cachedLimit can still
        // return non-null derived values afterwards.
        defaultLimit = null
        cachedLimit = null
        digitalCards = null

        // Font caches live outside this object, so they are reset here along with the brand kit
        // fonts above.
        Fonts.subsets.clear()
        Fonts.brandKitFonts.clear()
        Fonts.customFonts.clear()
        Fonts.fonts = emptyList()

        PendingDesignWsPinger.completedMessage = null

        Project.pagesByProjectId.clear()
    }

    /**
     * Does nothing unless generated templates are used. The work runs on appScope's IO dispatcher,
     * so the method returns before any entry or the file is removed.
     */
    fun clearGeneratedTemplates() {
        if (usesGeneratedTemplates())
            Dorderio.appScope.launch(ioDispatcher) {
                // Each removed key is the screen's name, an underscore, then a layout format's
                // formatKey(), following how generated-template format lists are keyed.
                val keyPrefix = "${Screen.GENERATED_TEMPLATES.name}_"
                Dorderio.formatsRepository.getLayoutFormats().forEach {
                    formatsByKey.remove("$keyPrefix${it.formatKey()}")
                }

                // The restricted template cache file is deleted after the in-memory entries.
                RestrictedTemplate.cacheFile.delete()
            }
    }

    /** The same as [getEnvironmentSuffix], for the callers that read it as a property. */
    val environmentSuffix: String
        @JvmName("environmentSuffixValue") get() = getEnvironmentSuffix()

    /**
     * Returns an empty suffix in prod and staging and "_dev" elsewhere, so a key "x" becomes
     * "x_dev" in other builds.
     */
    fun getEnvironmentSuffix(): String {
        return if (AppConfig.prod || AppConfig.staging) "" else "_dev"
    }

    fun isLoggedIn() = Dorderio.formatsRepository.isLoggedIn()

    /**
     * Unlike the allAssets property, this reads the licenses through BrandKitContext. In both, a
     * license id present for both user and company resolves to the company's list, because the
     * right-hand map of + wins.
     */
    fun getAllAssets(): Map<String, List<BrandKitAsset>> {
        val userAssets = BrandKitContext.USER_ASSETS.brandKitLicenses ?: emptyMap()
        val companyAssets = BrandKitContext.COMPANY_ASSETS.brandKitLicenses ?: emptyMap()

        return userAssets + companyAssets
    }

    /** The same as [getDetails], for the callers that read it as a property. */
    val details: Map<String, Collection<String>>?
        @JvmName("detailsValue") get() = getDetails()

    /**
     * Returns null unless there is a user id or a local account and details have been stored.
     * Entries are grouped by their type, with content as the values, the same grouping
     * applyUserDetails uses.
     */
    fun getDetails(): Map<String, Collection<String>>? {
        return if ((userId().isNotEmpty() || hasLocalAccount()) && userPreferences().contains("prefsKeyDetails"))
            JSONArray(userPreferences().getString("prefsKeyDetails")).groupStrings("type", "content")
        else
            null
    }

    /**
     * Uses "[]" when the key is absent.
     */
    fun getFlavors(): List<String> {
        val token = object : TypeToken<List<String>>() {}
        // Falls back to an empty list when the stored value cannot be parsed
        return userPreferences().getString("prefsKeyFlavors", "[]")!!.parseGson(token)
                ?: "[]".parseGson(token)!!
    }

    /**
     * Normalises language and country entries in place, so both the caller's array and the stored
     * JSON change. It then stores the details in userPrefs. Only for the current user's
     * preferences, or when hash matches the current user, does it update app-wide language,
     * country, name and picture and apply the locale. A missing "details" array in joUser makes
     * the default argument throw.
     */
    fun applyUserDetails(
        joUser: JSONObject,
        details: JSONArray = joUser.getJSONArray("details"),
        userPrefs: SharedPreferences = userPreferences(),
        hash: String = ""
    ) {
        (0 until details.length()).mapNotNull { details.optJSONObject(it) }.forEach { obj ->
            when (obj.optString("type")) {
                "language_code" -> {
                    // Legacy ISO 639 codes are replaced by their current ones
                    obj.put("content", when (val v = obj.optString("content")) {
                        "in" -> "id"
                        "iw" -> "he"
                        "ji" -> "yi"
                        else -> v.toJsonBody().removeSurrounding("\"")
                    })
                }
                "country_code" -> {
                    // Country codes are converted to alpha-3 and surrounding quotes are stripped.
                    obj.put("content", obj.optString("content").countryCodeToAlpha3().removeSurrounding("\""))
                }
            }
        }

        // Seen pages are saved only when writing to the current user's own preferences.
        if (userPrefs == userPreferences())
            joUser.optJSONArray("seen_pages")?.let { array ->
                saveSeenPages(array.toStrings().toList())
            }

        // Stored before the app-wide updates, so that a failure below can remove it again.
        userPrefs.setString("prefsKeyDetails", details.toString())
        val map = details.groupStrings("type", "content")

        if (userPrefs == userPreferences() || hash == currentUserHash()) {
            try {
                // Order of precedence: the code in the details, then a pending code saved for a
                // new user, then the app-wide value. The country code at the next step works the
                // same way.
                val languageCode = map["language_code"]?.firstOrNull() ?: userPrefs.getString("prefsKeyPendingLanguageCode", null) ?: prefs().getString("language_code", null)

                val countryCode = map["country_code"]?.firstOrNull() ?: userPrefs.getString("prefsKeyPendingCountryCode", null) ?: prefs().getString("country_id", null)

                if (languageCode != null) {
                    // The details now carry a language while one was pending. The setup incentive
                    // is completed, a credit change is announced, and the pending value is dropped
                    // so this happens once.
                    if (map.containsKey("language_code") && userPrefs.contains("prefsKeyPendingLanguageCode")) {
                        AvailableAction.complete(Incentive.SETUP)
                        BusEvent("cmdNotifyCreditChanged").post()
                        userPrefs.removeKey("prefsKeyPendingLanguageCode")
                    }

                    if (languageCode != prefs().getString("language_code"))
                        prefs().setString("language_code", languageCode)
                } else if (isNewUser() && !userPrefs.contains("prefsKeyPendingLanguageCode"))
                    userPrefs.setString("prefsKeyPendingLanguageCode", deviceLocale.languageCode)

                if (countryCode != null) {
                    // A server-sent country code replaces the pending one, which is then dropped.
                    if (map.containsKey("country_code") && userPrefs.contains("prefsKeyPendingCountryCode"))
                        userPrefs.removeKey("prefsKeyPendingCountryCode")

                    if (countryCode != prefs().getString("country_id"))
                        prefs().setString("country_id", countryCode)
                } else if (isNewUser() && !userPrefs.contains("prefsKeyPendingCountryCode"))
                    userPrefs.setString("prefsKeyPendingCountryCode", deviceLocale.country)

                // The username is built from the first and last names. For example, "Ann" and
                // "Lee" give "Ann Lee", an empty first name with "Lee" gives "Lee", and no names
                // leave the stored username unchanged.
                var v = ""

                map[BrandKitField.FIRST_NAME.fieldName]?.firstOrNull()?.let { firstName ->
                    v += firstName
                }

                map[BrandKitField.LAST_NAME.fieldName]?.firstOrNull()?.let { lastName ->
                    lastName.nullIfEmpty()?.let {
                        if (v.isNotEmpty())
                            v += ' '

                        v += it
                    }
                }

                // Becomes true only when the converted picture URL differs from the stored one.
                var updatedPic = false

                map["profile_picture"]?.firstOrNull()?.let { webUrl ->
                    val picUrl = webUrl.toImageUrl()

                    if (picUrl != prefs().getString("profile_picture")) {
                        prefs().setString("profile_picture", picUrl)
                        updatedPic = true
                    }
                }

                if (v.isNotEmpty())
                    prefs().setString("username", v)

                // Posted on every run. The flag tells listeners whether the picture changed.
                BusEvent("cmdNotifyProfileChanged", flag = updatedPic).post()

                // New users get the locale set, and others have it updated. Either code may still
                // be null here.
                if (isNewUser())
                    setAppLocale(languageCode, countryCode)
                else
                    updateAppLocale(languageCode, countryCode)
            } catch (e: Throwable) {
                // Cancellation is rethrown. Any other failure is logged and the stored details are
                // removed, so getDetails returns null until they are applied again.
                if (e is CancellationException) throw e
                logException(6, e)
                userPrefs.removeKey("prefsKeyDetails")
            }
        }
    }
}
