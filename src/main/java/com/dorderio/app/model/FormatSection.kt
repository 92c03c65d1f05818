package com.dorderio.app.model

import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.canAccessFormats
import com.dorderio.app.utilities.canAccessRestrictedFormats
import com.dorderio.app.utilities.canShowPreviewCollections
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.userLocale
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.util.debug
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.Transient

open class FormatSection : FormatItem {
    companion object {
        const val STATIONERY_ITEMS_KEY = "stationery_items"
        const val COLLAGE_COLLECTION_KEY = "COLLAGE_COLLECTION"
        const val CUSTOM_FORMATS_KEY = "CUSTOM_FORMATS"
        const val PRINTABLE_FORMATS_KEY = "PRINTABLE_FORMATS"
        const val ALL_KEY = "ALL"
        const val ALL_FORMATS_KEY = "_ALL_FORMATS"
    }

    open val hasAnySubSection: Boolean get() = getFormats().any { it.hasAnySubSection }

    open val hasAnySubFormat: Boolean get() = getFormats().any { it.hasAnySubFormat }

    @SerializedName(value = "id", alternate = ["format_id"])
    internal var formatId: Long = 0

    /** The numeric id, as [formatId]. */
    open val id: Long
        get() = formatId

    @SerializedName(value = "string_id", alternate = ["key"])
    internal var stringId: String? = null

    @SerializedName("name")
    internal var name: String? = null

    @SerializedName("hidden")
    internal var hidden: Boolean = false

    @SerializedName("folder")
    private var folder: Long? = null

    @SerializedName("formats")
    private var formatList: List<LayoutFormat>? = null

    /** The section's formats, empty when none were set. */
    internal var formats: List<LayoutFormat>
        get() = getFormats()
        set(value) = copyFormats(value)

    override var children: List<FormatItem>
        get() = getFormats()
        set(value) = copyFormats(value.filterIsInstance<LayoutFormat>())

    @SerializedName("available_until")
    private var availableUntil: String? = null

    @SerializedName("is_auto_create_enabled")
    private var isAutoCreateEnabled: Boolean = false

    @SerializedName("has_placeholders")
    var hasPlaceholders: Boolean = false

    @SerializedName("is_under_review")
    private var isUnderReview = false
    fun isUnderReview(): Boolean {
        return isUnderReview
    }

    fun setUnderReview(value: Boolean) {
        isUnderReview = value
    }

    /**
     * Whether auto-create is enabled and the section has placeholders.
     */
    fun isAutoCreateWithPlaceholders() = isAutoCreateEnabled && hasPlaceholders

    /**
     * @return Whether this section is available, or any of its formats is allowed in the current app.
     */
    open fun matchesCurrentApp(): Boolean {
        return when {
            isAvailable -> true
            isSpecialFolder -> {
                // Without a micro app there are no allowed sections, so a special folder that is
                // not available never matches.
                val allowedMicroAppSections = microApp?.allowedSections ?: return false
                getFormats().let { formats ->
                    formats.any {
                        it.matchesAnyOf(allowedMicroAppSections)
                    }
                }
            }
            else -> SupportContact.allowedLayouts()?.let { allowedLayouts ->
                getFormats().let { formats ->
                    formats.any {
                        it.getStringId() in allowedLayouts
                    }
                }
            } ?: false
        }
    }

    open fun hasCollection() = previewCollection != null

    @SerializedName("company_id")
    internal var companyId: Long? = null

    /** The id of a campaign section, 0 for any other section. */
    open val campaignId: Long
        get() = if (this is Campaign) formatId else 0L

    /** Its templates are for premium users only. */
    @SerializedName("requires_premium")
    var requiresPremium: Boolean = false

    /** Shown with a lock: its formats are not open to the user. */
    @SerializedName("locked")
    var locked: Boolean = false

    @SerializedName("domain")
    internal var domain: String? = null

    fun setDomain(value: String?) {
        domain = value
    }

    fun setCompanyId(value: Long?) {
        companyId = value
    }

    @SerializedName("showcased_id")
    private var showcasedId: Long? = null

    @SerializedName("collection")
    internal var collection: String? = null

    @SerializedName("category")
    internal var category: String? = null

    fun setCategory(value: String?) {
        category = value
    }

    @SerializedName("order")
    internal var order: Int? = null

    @SerializedName("thumb")
    internal var thumb: String? = null

    fun setFolder(value: Long?) {
        folder = value
    }

    fun setFormats(value: List<LayoutFormat>) {
        copyFormats(value)
    }

    fun setHidden(value: Boolean) {
        hidden = value
    }

    fun setFormatId(value: Long) {
        formatId = value
    }

    fun setStringId(value: String) {
        stringId = value
    }

    fun setName(value: String) {
        name = value
    }

    fun getName(): String? {
        return name
    }

    fun setOrder(value: Int?) {
        order = value
    }

    fun getOrder(): Int? {
        return order
    }

    @Transient private var index: Int? = null
    fun setIndex(value: Int?) {
        index = value
    }

    fun getIndex(): Int? {
        return index
    }

    @SerializedName("show_on_menu")
    private var showOnMenu = true

    fun setShowOnMenu(value: Boolean) {
        showOnMenu = value
    }

    fun getShowOnMenu(): Boolean {
        return showOnMenu
    }

    open val isSpecialFolder: Boolean
        get() = !availableUntil.isNullOrEmpty() || folder == 1088226L || folder == 82100L

    /** The section was only available until a day (yyyy-MM-dd, possibly with a time after it) that has passed. */
    val outdated: Boolean
        get() = availableUntil?.takeIf { it.length >= 10 }?.let { until ->
            runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(until.substring(0, 10)) }.getOrNull()
        }?.let { day -> System.currentTimeMillis() >= day.time + TimeUnit.DAYS.toMillis(1) } == true

    fun copyFormats(value: List<LayoutFormat>?) {
        // Keeps a copy, so later changes to the passed list do not reach this section, and
        // iterating it never throws ConcurrentModificationException.
        formatList = value?.let { CopyOnWriteArrayList(it) }
    }

    fun getDomain(): String? {
        return domain
    }

    fun setShowcasedId(value: Long?) {
        showcasedId = value
    }

    fun getShowcasedId(): Long? {
        return showcasedId
    }

    fun setCollection(value: String?) {
        collection = value
    }

    fun getCollection(): String? {
        return collection
    }

    fun getCompanyId(): Long? {
        return companyId
    }

    open fun setThumb(value: String?) {
        thumb = value
    }

    open fun getThumb(): String? {
        return thumb
    }

    fun getCategory(): String? {
        return category
    }

    /** Identifies the section; setting it sets the string id. Empty when nothing identifies it. */
    override var key: String
        get() = stringId ?: formatId.takeIf { it != 0L }?.toString() ?: category ?: collection ?:
            companyId?.toString() ?: ""
        set(value) {
            stringId = value
        }

    @JvmName("keyOf")
    fun getKey(): String = key

    override fun equals(other: Any?): Boolean {
        // Sections are equal only when they have the same class and the same key, so two sections
        // of one class with no key at all compare equal.
        return if (this === other) true else other != null && javaClass == other.javaClass &&
                key == (other as FormatSection).key
    }

    fun getFolder(): Long? {
        return folder
    }

    fun getFormats(): List<LayoutFormat> {
        // Null formats read as empty; getHasFormats tells "never set" apart from "set to an empty
        // list".
        return formatList ?: emptyList()
    }

    fun getHasFormats(): Boolean {
        return formatList != null
    }

    /**
     * Consistent with equals: the hash comes from the same key, and 0 when there is no key.
     */
    override fun hashCode() = key.hashCode()

    fun getHidden() = hidden

    fun getFormatId(): Long {
        return formatId
    }

    fun getStringId(): String {
        // Never null: falls back to formatId as text, e.g. "0" when neither is set.
        return stringId ?: formatId.toString()
    }

    open var isSectionEnabled: Boolean
        // The stored choice wins; without one, a section is enabled when it has no formats or any
        // of them is visible.
        get() = userPrefs().getBoolean("userPrefsKeyFormatSectionEnabled" + getStringId(), getFormats().run {
            isEmpty() || any { it.isVisible }
        })
        set(value) {
            userPrefs().putBoolean2("userPrefsKeyFormatSectionEnabled" + getStringId(), value)
        }

    open val isVisible: Boolean
        get() = isSectionEnabled

    @Transient private var enabledOverride: Boolean? = null

    /** Whether the section is shown; setting it overrides the saved setting in memory only. */
    var enabled: Boolean
        get() = enabledOverride ?: isSectionEnabled
        set(value) {
            enabledOverride = value
        }

    val isHidden: Boolean
        get() = hidden

    /** Sections that create designs automatically. */
    val automated: Boolean
        get() = isAutoCreateEnabled

    /** Set while a content automation runs for this section; cleared when it has succeeded. */
    @Transient var automating: Boolean = false
        set(value) {
            field = value
            if (!value)
                automationProgress = null
        }

    /** The percentage the running automation has reported; a report means it is running. */
    @Transient var automationProgress: Int? = null
        set(value) {
            field = value
            if (value != null)
                automating = true
        }

    /** Featured sections are the ones a compact home shows to users without a full subscription. */
    @SerializedName("featured")
    var featured: Boolean = false

    /** The name of the workspace a workspace link (id 0 with a company) leads to. */
    val workspaceName: String?
        get() = name

    /** Sections that belong to a company rather than to the shared catalogue. */
    val businessFormat: Boolean
        get() = companyId != null

    open val printable: Boolean
        get() = getStringId() == PRINTABLE_FORMATS_KEY || getFormats().any { it.printable }

    open val socialMedia: Boolean
        get() = getFormats().any { it.socialMedia }

    open val isAvailable: Boolean
        get() {
            val allowedLayouts = SupportContact.allowedLayouts()

            // A null allow-list means no restriction. Otherwise the id must be listed, or format
            // access is needed, plus restricted access for special folders and auto-create
            // sections with placeholders.
            return allowedLayouts == null || getStringId() in allowedLayouts ||
                    canAccessFormats() && (!isSpecialFolder && !isAutoCreateWithPlaceholders() || canAccessRestrictedFormats())
        }

    open val localizedName: String?
        get() {
            val result = when (getStringId()) {
                COLLAGE_COLLECTION_KEY -> null
                PRINTABLE_FORMATS_KEY -> getStringRes(R.string.printables)
                ALL_KEY -> null
                CUSTOM_FORMATS_KEY -> getStringRes(R.string.custom)
                else -> {
                    if (category != null && stringId == null && formatId == 0L &&
                            userLocale().language != Locale.ENGLISH.language) {
                        // Outside English, use the workspace collection's localized name
                        try {
                            // Only for unnamed categories outside English: the category string is
                            // mapped to a TemplateCollection constant, and an unknown name falls
                            // into the catch below and yields null.
                            getStringRes(TemplateCollection.valueOf(category!!.toEnumName()).titleRes)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            logThrowable(3, e)
                            null
                        }
                    } else if (stringId != null || formatId != 0L) {
                        val byFormatId = try {
                            // Looks up a string resource named "campaignmenu" plus the id, e.g.
                            // formatId 42 gives "campaignmenu42"; 0 means no such resource.
                            val resourceId = getResourceId("campaign" + "menu" + formatId, "string")
                            if (resourceId != 0) {
                                getStringRes(resourceId).let {
                                    // Long values are cut at the first '&'
                                    if (it.length > 20) it.substringBefore('&').trim()
                                    else it
                                }
                            } else null
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            null
                        }

                        byFormatId ?: run {
                            // When stringId is null, getStringId() is just formatId as text, so
                            // this second lookup would repeat the first and is skipped.
                            val byStringId = if (getStringId() != formatId.toString()) {
                                try {
                                    val resourceId = getResourceId("campaign" + "menu" + getStringId(), "string")
                                    if (resourceId != 0) {
                                        getStringRes(resourceId).let {
                                            if (it.length > 20) it.substringBefore('&').trim()
                                            else it
                                        }
                                    } else null
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Throwable) {
                                    null
                                }
                            } else null

                            if (byStringId == null) {
                                debug("NO KEY FOUND campaign:menu:" + getStringId())
                            }

                            byStringId
                        }
                    } else null
                }
            }

            return result
        }

    /**
     * @return The localized name if there is one, otherwise the raw name
     */
    val displayName: String
        get() = localizedName ?: name.orEmpty()

    open val previewCollection: TemplateCollection2?
        get() {
            // Preview collections stand in only for sections with no formats of their own.
            if (getFormats().isNotEmpty() || !canShowPreviewCollections())
                return null

            return currentCompany()?.getPublicParentCompany()?.previewCollections?.let { findPreviewCollection(it) }
        }

    fun findPreviewCollection(previewCollections: Map<String, TemplateCollection2>): TemplateCollection2? =
            (name?.let { previewCollections[it.toLowerCaseLocaleIndependent()] ?:
                    previewCollections[it.lowercase(userLocale())] })
}

/** A company's campaign: a format section shown as a collection of its own. */
open class Campaign : FormatSection() {
    val title: String get() = displayName

    /** Whether the user may edit the campaign's templates. */
    @SerializedName("can_edit")
    var canEdit: Boolean = false

    val automationInProgress: Boolean get() = automating

    val supportsAutomation: Boolean get() = automated

    /** The preview templates shown while the campaign has no formats of its own */
    val preview: TemplateCollection2? get() = previewCollection

    val companyDomain: String? get() = getDomain()
}
