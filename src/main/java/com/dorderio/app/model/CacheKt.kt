/*
 * Keeps the in-memory Cache maps in step as projects, format lists, endpoint results, followed
 * users and brand kit assets change, and announces changes by posting Events. A project change
 * goes through updateProjectInCache, which swaps or moves the matching instance in every cached
 * list, and then through notifyProjectUpdated, which saves the last-edited record when needed and
 * posts update events. Deleting a project instead removes it from the lists and adjusts each
 * list's PaginationData. Format order is loaded from and saved back to preferences, keyed by the
 * parent's key, and sorting recurses into children. Each brand kit accessor picks the company or
 * the user copy of a cache according to BrandKitContext.isCompany.
 */
@file:JvmName("CacheKt")

package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.deviceLocale
import com.dorderio.app.utilities.loadFormatOrder
import com.dorderio.app.utilities.pdfFilePath
import com.dorderio.app.utilities.primaryCompanyId
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.app.utilities.userCountry
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.userPrefsEditor
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.gson
import com.dorderio.core.base.readInt
import com.dorderio.core.base.readString
import com.dorderio.core.base.readStringSet
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.setInt
import com.dorderio.core.base.setStringSet
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.logError
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException
import app.ui.TextMatcher
import org.json.JSONArray
import org.json.JSONObject

/**
 * Clears a deleted project out of caches and stored state, then posts cmdDeleteProject. For a
 * server project it updates each list's pagination, drops its entries from the stored PDF project
 * set and cancels its save if the save service is running. For a local project with a file URI it
 * deletes the PDF file. In both cases a pending import or convert status pointing at this project
 * is removed with a success event.
 */
fun deleteAndNotify(context: Context, project: Project) {
    val preferences = userPrefs()

    if (!project.isLocal) {
        Cache.projects.forEach { (dataKey, list) -> removeProjectAndUpdatePagination(list, dataKey, project) }

        // The project object itself is changed here, and an unresolved path becomes an empty
        // string, so the stored set is edited only when a PDF path exists.
        project.pdfPath = pdfFilePath(project.id) ?: ""

        if (project.pdfPath.isNotEmpty()) {
            // A copy is edited because the set returned by SharedPreferences must not be modified
            // in place.
            val set = HashSet(preferences.readStringSet("prefsKeyPdfProjects"))
            // Entries are matched by id prefix, not by equality.
            set.removeAll { it.startsWith(project.id) }
            preferences.setStringSet("prefsKeyPdfProjects", set)
        }

        if (EditorSaveService.isServiceRunning) {
            // The cancel intent goes out only while the service already runs, so deleting a
            // project never starts the service.
            val intent = createIntent(context, EditorSaveService::class.java, "item" to project.id, "argProject" to project.toJson(), "CANCEL" to true).setData(null)
            context.startServiceCompat(intent)
        }
    } else if (project.localFileUri != null) {
        // The file is deleted on the background dispatcher; a missing file just makes delete
        // return false.
        preferences.launchAsync(dispatcher = backgroundDispatcher) {
            File(project.pdfPath).delete()
        }
    }

    // Reads a stored status, retrying without duplicate keys if the JSON has any
    fun parseStatus(key: String): FileTransferEvent? = try {
        val string = preferences.getString(key, null)

        // A missing value and an empty JSON object both mean there is no stored status.
        if (string != null && string != "{}") {
            val type = object : TypeToken<FileTransferEvent>() {}.type
            var result: Result<FileTransferEvent?> = try {
                Result.success(gson().fromJson<FileTransferEvent>(string, type))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not treated as a parse failure.
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }
            val error = result.exceptionOrNull()

            if (error == null)
                result.getOrNull()
            else if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                // Only a JsonSyntaxException that mentions a duplicate key triggers the retry: the
                // string is parsed into a generic value, serialized again, and that JSON is parsed
                // with defaultGson.
                logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", error))

                result = try {
                    val raw = gson().fromJson(string, object : TypeToken<Any>() {})
                    // A JSON null yields a null status rather than an error.
                    Result.success(if (raw != null) defaultGson.fromJson<FileTransferEvent>(raw.toJsonString(), type) else null)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val retryError = result.exceptionOrNull()

                if (retryError != null) {
                    logError(Exception("$type cannot be deserialized from $string", retryError))
                    null
                } else
                    result.getOrNull()
            } else {
                // Any other parse failure is logged and treated as no status.
                logError(Exception("$type cannot be deserialized from $string", error))
                null
            }
        } else null
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t
        // Failures outside the guarded parses, such as reading the preference, are logged and also
        // give null.
        logException(6, t)
        null
    }

    // A status matches when its uri equals the project's source URL, PDF path or local file URI;
    // only then is it removed and the success event posted.
    parseStatus("prefsKeyPdfImportStatus").let {
        if (it?.uri != null && (it.uri == project.sourceUrl || it.uri == project.pdfPath || it.uri == project.localFileUri)) {
            preferences.removeKey("prefsKeyPdfImportStatus")

            Event("cmdPdfImportSuccess").post()
        }
    }

    parseStatus("prefsKeyConvertStatus").let {
        if (it?.uri != null && (it.uri == project.sourceUrl || it.uri == project.pdfPath || it.uri == project.localFileUri)) {
            preferences.removeKey("prefsKeyConvertStatus")

            Event("cmdPdfConvertSuccess").post()
        }
    }

    Event("cmdDeleteProject", project = project).post()

    // The check uses the stored id, so the last-edited record is cleared even when the project was
    // in no cache.
    if (project.id == preferences.readString("prefsKeyLastEditedProject"))
        Project.clearLastEdited(context)
}

/**
 * Returns a sorted copy using the saved order for parent key id, and sorts each item's children
 * with the item's key as their id. With no saved order, the current order becomes the order and is
 * saved. A saved CUSTOM_FORMATS order is applied unchanged. Any other saved order is repaired: new
 * keys are inserted at their current index, vanished keys are dropped, and the order is saved only
 * if it changed.
 */
fun <T : FormatItem> List<T>.sortFormatsByOrder(id: String = ""): List<T> {
    if (isEmpty())
        return this

    val result = toMutableList()
    // The order is mutated below, then saved back or used as the sort key.
    val order = id.loadFormatOrder()

    if (order.isEmpty()) {
        val orderRegionMap = mutableMapOf<String, String>()

        result.forEach {
            it.children = it.children.sortFormatsByOrder(it.key)

            if (it is LayoutFormat)
                it.region?.let { region -> orderRegionMap[it.key] = region }

            // With an empty id no order is built or saved, so the default call keeps its input
            // order while the children are still sorted.
            if (id.isNotEmpty())
                order += it.key
        }

        if (id.isNotEmpty()) {
            // The user's stored country takes precedence over the device locale.
            val region = userCountry() ?: deviceLocale.country
            val usRegion = region.equals("US", ignoreCase = true)
            // Only LayoutFormat items carry a region. Example: order [a, b, c] where b's region is
            // "in" becomes [b, a, c] in the US and [a, c, b] elsewhere.
            val regionSpecificItems = order.filter { orderRegionMap[it] == "in" }

            if (regionSpecificItems.isNotEmpty()) {
                order.removeAll(regionSpecificItems)
                if (usRegion)
                    order.addAll(0, regionSpecificItems) // Region-specific items first on US devices
                else
                    order += regionSpecificItems // and last everywhere else
            }

            if (result.size > 1)
                // Every key was just appended to order, so no item gets index -1 here.
                result.sortWith { a, b -> order.indexOf(a.key).compareTo(order.indexOf(b.key)) }

            order.saveFormatOrder(id)
        }
    } else if (id == "CUSTOM_FORMATS") {
        if (result.size > 1)
            result.sortWith { a, b -> order.indexOf(a.key).compareTo(order.indexOf(b.key)) }
    } else {
        val map = mutableMapOf<String, FormatItem>()
        var orderNeedsRevision = false

        // Example: saved order [a, c] and items [a, b, c]. b is missing at index 1, so it is
        // inserted there, giving [a, b, c]. An item whose index is past the end of the order is
        // appended instead.
        result.forEachIndexed { index, item ->
            map[item.key] = item

            if (item.key !in order) {
                if (index < order.size)
                    order.add(index, item.key)
                else
                    order += item.key

                orderNeedsRevision = true
            }
        }

        // Keys without a current item are dropped, except CUSTOM_FORMATS, which is kept even with
        // no matching item. The same pass sorts the children of every item that remains.
        order.removeAll {
            if (it !in map && it != "CUSTOM_FORMATS") {
                orderNeedsRevision = true
                true
            } else {
                map[it]?.let { item -> item.children = item.children.sortFormatsByOrder(item.key) }

                false
            }
        }

        if (orderNeedsRevision)
            order.saveFormatOrder(id)

        // sortWith is stable, so items with equal indices keep their relative order.
        if (result.size > 1)
            result.sortWith { a, b -> order.indexOf(a.key).compareTo(order.indexOf(b.key)) }
    }

    return result
}

/**
 * Stores the folders in memory under every key, but writes them to preferences only for keys not
 * starting with Folder_, under a name that ends with Cache.keySuffix.
 */
fun cacheFolders(dataKey: String, folders: List<ProjectFolder>) {
    Cache.projectFolders[dataKey] = folders

    if (!dataKey.startsWith("Folder_"))
        userPrefsEditor().putString("prefsKeyProjectFoldersCacheFor_$dataKey${Cache.keySuffix}", gson().toJson(folders, object : TypeToken<List<ProjectFolder>>() {}.type)).apply()
}

/**
 * Creates and stores a default PaginationData on first use, so each key always returns the same
 * mutable instance and callers can change it in place.
 */
fun getPaginationData(dataKey: String) = Cache.paginationDataMap.getOrPut(dataKey) { PaginationData() }

fun Recycler<*>.getPaginationData() = getPaginationData(dataKey)

/** The pagination state of [recycler]'s data key. */
fun getRecyclerPaginationData(recycler: Recycler<*>) = recycler.getPaginationData()

@JvmName("getRecyclerPaginationDataOfReceiver")
fun Recycler<*>.getRecyclerPaginationData() = getPaginationData()

/**
 * Returns null and leaves pagination unchanged when no project in list has the same id. Otherwise
 * it removes the first match and returns that key's adjusted PaginationData.
 */
fun removeProjectAndUpdatePagination(list: MutableList<Project>, dataKey: String, project: Project): PaginationData? {
    val match = list.firstOrNull { it.id == project.id }
    if (match == null)
        return null
    else {
        list -= match

        val paginationData = getPaginationData(dataKey)

        // Example: item count 0 on page 2 becomes page 1 with item count -1. Each removal shifts later
        // items back by one, so the next page fetch must start one item earlier.
        if (paginationData.itemCount == 0 && paginationData.lastPage > 0)
            paginationData.lastPage = paginationData.lastPage - 1

        paginationData.itemCount = paginationData.itemCount - 1

        // Once ten deletions have pushed the item count to -10, it is reset to 0 so the item count never
        // drops below -9.
        if (paginationData.itemCount <= -10)
            paginationData.itemCount = 0

        return paginationData
    }
}

@JvmOverloads
fun updateProjectInCaches(context: Context?, project: Project, fromInsidePageOrder: Boolean = false, fromInsideEditor: Boolean = false, moveToTop: Boolean = false) {
    if (!project.isLocal)
        updateProjectInCache(project, moveToTop)

    notifyProjectUpdated(context, project, moveToTop, fromInsidePageOrder, fromInsideEditor)
}

/**
 * Replaces every cached instance with the same id, in every list, either in place or by moving the
 * new one to index 0. A project missing from a list is not added to it. Returns true only if
 * dataKeyToSearch held a match, so a null key always gives false.
 */
fun updateProjectInCache(project: Project, moveToTop: Boolean, dataKeyToSearch: String? = null): Boolean {
    var projectFound = false

    Cache.projects.forEach { (dataKey, list) ->
        list.find { it.id == project.id }?.let {
            // A project without pages takes the pages of the cached instance it replaces.
            if (project.pages.isEmpty())
                project.updatePages(it.pages)

            if (moveToTop) {
                list -= it
                list.add(0, project)
            } else
                list[list.indexOf(it)] = project

            if (dataKey == dataKeyToSearch)
                projectFound = true
        }
    }

    return projectFound
}

/**
 * Each flag suppresses the event meant for the caller's own screen: fromInsidePageOrder skips the
 * page-order event, and fromInsideEditor skips the editor event while forcing the last-edited
 * save.
 */
fun notifyProjectUpdated(context: Context?, project: Project, moveToTop: Boolean, fromInsidePageOrder: Boolean = false, fromInsideEditor: Boolean = false) {
    if (fromInsideEditor || userPrefs().readString("prefsKeyLastEditedProject") == project.id)
        Project.saveLastEdited(context, project)

    Event("cmdUpdateProject", project = project, flag = moveToTop).post()

    if (!fromInsidePageOrder)
        Event("cmdUpdateProjectInPageOrder", project = project, flag = moveToTop).post()

    if (!fromInsideEditor)
        Event("cmdUpdateProjectInEditor", project = project).post()
}

@JvmOverloads
fun addProjectToFolder(context: Context?, project: Project, folderId: Long, fromInsideEditor: Boolean = false, moveToTop: Boolean = true) {
    if (!project.isLocal) {
        val leadingPatterns = Cache.projectListKeys.toMutableList().apply {
            val leadingSearchPatterns = map { "Search_$it" }

            addAll(leadingSearchPatterns)

            if (folderId != 0L)
                this += "Folder_"
        }

        val currentUserId = currentUserId()

        val dataKeyMap = Cache.projects.filterKeys { dataKey ->
                    leadingPatterns.any { dataKey.startsWith(it) }
                }.filterKeys { dataKey ->
                    dataKey.contains(currentUserId)
                }

        var projectAdded = false

        dataKeyMap.forEach { (dataKey, list) ->
            if (!updateProjectInCache(project, moveToTop, dataKey)) {
                // A search key takes the project if its title matches the text after the first
                // underscore. A folder key takes it if that text equals folderId. A plain list key
                // takes it only when folderId is zero or negative.
                if ((dataKey.startsWith("Search_") && TextMatcher.matchesQuery(project.title, dataKey.substringAfter('_'))) ||
                        (dataKey.startsWith("Folder_") && folderId != 0L && folderId.toString() == dataKey.substringAfter('_')) ||
                        (!dataKey.startsWith("Search_") && !dataKey.startsWith("Folder_") && folderId <= 0))
                {
                    list.add(0, project)
                    projectAdded = true
                }
            }
        }

        // The counter is incremented once however many lists received the project, and only if it
        // already exists in preferences.
        if (projectAdded && userPrefs().contains("prefsKeyProjectsCreated"))
            userPrefs().setInt("prefsKeyProjectsCreated", userPrefs().readInt("prefsKeyProjectsCreated") + 1)

        // With no candidate key, existing copies in other lists are still updated.
        if (dataKeyMap.isEmpty())
            updateProjectInCache(project, moveToTop)
    }

    notifyProjectUpdated(context, project, moveToTop, fromInsideEditor = fromInsideEditor)
}

fun String.removeCachedEndpointResult(): String? = Cache.endpointResults.remove(this)

/**
 * A null result removes the entry, so the map never holds a null for a URL.
 */
fun String.cacheEndpointArrayResult(result: JSONArray?) {
    if (result != null)
        Cache.endpointResults[this] = result.toString()
    else
        removeCachedEndpointResult()
}

/** Caches [json] as the result of the endpoint URL [key]. */
fun cacheJsonObject(key: String, json: JSONObject?) = key.cacheEndpointObjectResult(json)

@JvmName("cacheJsonObjectForKey")
fun String.cacheJsonObject(json: JSONObject?) = cacheEndpointObjectResult(json)

/**
 * Same contract as the array variant: null clears the entry.
 */
fun String.cacheEndpointObjectResult(result: JSONObject?) {
    if (result != null)
        Cache.endpointResults[this] = result.toString()
    else
        removeCachedEndpointResult()
}

val String.cachedEndpointResult: String?
    get() {
        val url = replace("http://", "https://")
        // Falls back to the same endpoint under the primary company
        return Cache.endpointResults[url]
                ?: Cache.endpointResults[url.replace("/companies/$activeCompanyId/", "/companies/${primaryCompanyId()}/")]
    }

@JvmOverloads
fun updateFollowingStatus(userId: String, followingStatus: Int, self: Boolean = false): JSONObject? {
    val user = Cache.users[userId]

    if (user != null) {
        if (updateFollowCount(user, followingStatus, if (self) "following" else "followers"))
            Cache.users[currentUserId()]?.let { updateFollowCount(it, followingStatus, if (!self) "following" else "followers") }

        user.put("follow", when (followingStatus) {
            2 -> "0"
            3 -> "1"
            else -> "2"
        })

        return user
    }

    Cache.users[currentUserId()]?.let { updateFollowCount(it, followingStatus, if (!self) "following" else "followers") }

    return null
}

/**
 * Example: count "5" with status 3 becomes "6". With status 1 it becomes "4" unless follow is "0",
 * which leaves it unchanged; a missing follow counts as "2". A non-numeric count becomes 1 or 0.
 * Other statuses change nothing. Returns true only when the stored value changed.
 */
fun updateFollowCount(user: JSONObject, followingStatus: Int, key: String): Boolean {
    val count = user.optString(key).parseIntOrNull()
    val newCount = when (followingStatus) {
        1 -> if (user.optString("follow", "2") != "0") count?.minus(1) ?: 0 else count
        3 -> count?.plus(1) ?: 1
        else -> count
    }

    if (newCount != null && newCount != count) {
        user.put(key, newCount.toString())
        return true
    }

    return false
}

/**
 * Empty palettes are dropped unless modification is allowed. A non-null specificPalettes keeps
 * only palettes whose id matches a folder id, so an empty list keeps none.
 */
fun List<BrandKitPalette>.toColorsWithSections(modificationAllowed: Boolean, specificPalettes: List<BrandKitFolder>?): List<BrandKitColor> {
    val list = mutableListOf<BrandKitColor>()

    for (palette in this) {
        if (!modificationAllowed && palette.colors.isEmpty())
            continue

        if (specificPalettes != null && specificPalettes.none { it.id == palette.paletteId })
            continue

        // Section header followed by the palette's colors
        list += BrandKitColor("SECTION").apply {
            label = palette.name
            this.palette = palette.paletteId
        }
        list.addAll(palette.colors)
    }

    return list
}

/**
 * Conditions are checked in order and predicate runs only if the earlier ones pass. Example: with
 * 20 items and offset 3, lastVisiblePosition must be at least 16.
 */
fun Recycler<*>.shouldLoadMore(canHaveMorePagesIfEmpty: Boolean = false, lastVisiblePositionOffset: Int = 0, predicate: () -> Boolean): Boolean =
        (fragment?.isUsable() ?: true) && getPaginationData().morePages && (canHaveMorePagesIfEmpty || !isEmpty()) && predicate() &&
                lastVisiblePosition >= items.size - 1 - lastVisiblePositionOffset

/**
 * Setters below store a new outer list or map, so later changes to the passed collection itself do
 * not reach the cache.
 */
val BrandKitContext.brandKitColors get() = if (isCompany) Cache.companyBrandKitColors else Cache.userBrandKitColors

fun BrandKitContext.setBrandKitColors(value: List<BrandKitColor>?) {
    if (isCompany) Cache.companyBrandKitColors = value?.toMutableList() else Cache.userBrandKitColors = value?.toMutableList()
}

val BrandKitContext.brandKitVideos get() = if (isCompany) Cache.companyBrandKitVideos else Cache.userBrandKitVideos

val BrandKitContext.brandKitTexts get() = if (isCompany) Cache.companyBrandKitTexts else Cache.userBrandKitTexts

val BrandKitContext.brandKitFonts get() = if (isCompany) Cache.companyBrandKitFonts else Cache.userBrandKitFonts

fun BrandKitContext.setBrandKitVideos(value: Map<Long, MutableList<BrandKitVideo>>) {
    if (isCompany) Cache.companyBrandKitVideos = value.toMutableMap() else Cache.userBrandKitVideos = value.toMutableMap()
}

fun BrandKitContext.setBrandKitContent(value: List<BrandKitContent>?) {
    if (isCompany) Cache.companyBrandKitContent = value?.toMutableList() else Cache.userBrandKitContent = value?.toMutableList()
}

val BrandKitContext.brandKitContent get() = if (isCompany) Cache.companyBrandKitContent else Cache.userBrandKitContent

fun BrandKitContext.setBrandKitTexts(value: Map<Long, MutableList<BrandKitText>>) {
    if (isCompany) Cache.companyBrandKitTexts = value.toMutableMap() else Cache.userBrandKitTexts = value.toMutableMap()
}

val BrandKitContext.brandKitFolders get() = if (isCompany) Cache.companyBrandKitFolders else Cache.userBrandKitFolders

fun BrandKitContext.setBrandKitFolders(value: Map<Long, List<BrandKitFolder>>) {
    // Folders also get fresh inner lists, unlike the other map setters, which keep the passed
    // value lists.
    if (isCompany) Cache.companyBrandKitFolders = value.mapValuesTo(mutableMapOf()) { it.value.toMutableList() } else Cache.userBrandKitFolders = value.mapValuesTo(mutableMapOf()) { it.value.toMutableList() }
}

val BrandKitContext.brandKitLicenses get() = if (isCompany) Cache.companyBrandKitLicenses else Cache.userBrandKitLicenses

fun BrandKitContext.setBrandKitLicenses(value: Map<String, MutableList<BrandKitAsset>>?) {
    // Licenses are stored as passed, without a copy.
    if (isCompany) Cache.companyBrandKitLicenses = value else Cache.userBrandKitLicenses = value
}

val BrandKitContext.brandKitImages get() = if (isCompany) Cache.companyBrandKitImages else Cache.userBrandKitImages

val BrandKitContext.brandKitIcons get() = if (isCompany) Cache.companyBrandKitIcons else Cache.userBrandKitIcons

val BrandKitContext.brandKitLogos get() = if (isCompany) Cache.companyBrandKitLogos else Cache.userBrandKitLogos

fun BrandKitContext.setBrandKitFonts(value: List<BrandKitFont>?) {
    if (isCompany) Cache.companyBrandKitFonts = value?.toMutableList() else Cache.userBrandKitFonts = value?.toMutableList()
}

val BrandKitContext.brandKitFontFamilies get() = if (isCompany) Cache.companyBrandKitFontFamilies else Cache.userBrandKitFontFamilies

fun BrandKitContext.setBrandKitFontFamilies(value: List<FontFamily>?) {
    if (isCompany) Cache.companyBrandKitFontFamilies = value?.toMutableList() else Cache.userBrandKitFontFamilies = value?.toMutableList()
}

fun BrandKitContext.setBrandKitImages(value: Map<Long, MutableList<BrandKitImage>>) {
    if (isCompany) Cache.companyBrandKitImages = value.toMutableMap() else Cache.userBrandKitImages = value.toMutableMap()
}

fun BrandKitContext.setBrandKitIcons(value: Map<Long, MutableList<BrandKitIcon>>) {
    if (isCompany) Cache.companyBrandKitIcons = value.toMutableMap() else Cache.userBrandKitIcons = value.toMutableMap()
}

fun BrandKitContext.setBrandKitLogos(value: Map<Long, MutableList<BrandKitLogo>>) {
    if (isCompany) Cache.companyBrandKitLogos = value.toMutableMap() else Cache.userBrandKitLogos = value.toMutableMap()
}

val BrandKitContext.brandKitPalettes get() = if (isCompany) Cache.companyBrandKitPalettes else Cache.userBrandKitPalettes

fun BrandKitContext.setBrandKitPalettes(value: List<BrandKitPalette>?) {
    if (isCompany) Cache.companyBrandKitPalettes = value?.toMutableList() else Cache.userBrandKitPalettes = value?.toMutableList()
}

/**
 * The font families of brand kit [fonts], one for each family name, with every style pointing at
 * its font file; each family keeps this context and the first font it was made from.
 */
fun BrandKitContext.toFontFamilies(fonts: List<BrandKitFont>? = brandKitFonts): List<FontFamily> =
    fonts.orEmpty().groupBy { it.family }.map { (family, familyFonts) ->
        FontFamily(family).also { fontFamily ->
            fontFamily.context = this
            // The family's source is its first font in input order.
            fontFamily.source = familyFonts.first()
            // A later font overwrites an earlier style with the same variant, and an empty variant
            // is stored as Regular.
            familyFonts.forEach { font ->
                font.sources.forEach { fontFamily.styles[it.variant.ifEmpty { "Regular" }] = it.source }
            }
        }
    }
