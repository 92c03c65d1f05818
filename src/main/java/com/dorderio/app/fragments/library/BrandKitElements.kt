/*
 * Shows a grid of brand kit assets of one asset type, with folder navigation, search, pagination,
 * and create, rename, move and delete calls against the brand kit REST endpoints. fetchItems
 * builds a request URL from the current folder, the page offset and the search query, maps the
 * returned JSON through createItemFrom, stores non-search results in the per-folder cache via
 * setItemsInFolder, and shows them through setItems, which puts "add" placeholder cells in front.
 * The local add, remove and set calls change the displayed list and the folder cache together and
 * post cmdBrandKitItemsUpdated, so other screens of the same type refresh. The current folder is
 * the top of a stack, or rootFolderId when the stack is empty. Uploads, folder opening and
 * drag-and-drop moves arrive as bus events handled in onEventMainThread.
 */
package com.dorderio.app.fragments.library

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.fragments.FoldersViewHolder
import com.dorderio.app.fragments.RecyclerDragListener
import com.dorderio.app.fragments.ScrollOnDragListener
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Media
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.brandKitFolders
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.RequestResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.createDesign
import com.dorderio.app.utilities.hasAccount
import com.dorderio.app.utilities.hasBackgroundRemover
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.highlighted
import com.dorderio.app.utilities.isBusiness
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isLimitedUser
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isProPlus
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.promptSignIn
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.signIn
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.color
import com.dorderio.core.base.defaultIconColor
import com.dorderio.core.base.delayed
import com.dorderio.core.base.displaySize
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatNumber
import com.dorderio.core.base.formatString
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.pixelSize
import com.dorderio.core.base.put
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.string
import com.dorderio.core.base.stringOrEmpty
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.LazyFragmentView
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.args
import com.dorderio.core.util.bottomPadding
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.checkConnection
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.currentText
import com.dorderio.core.util.doOnDone
import com.dorderio.core.util.editing
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.log
import com.dorderio.core.util.logD
import com.dorderio.core.util.report
import com.dorderio.core.util.screenKey
import com.dorderio.core.util.setDrawable
import com.dorderio.core.util.setScreenTitle
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.tint
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toKey
import com.dorderio.core.util.toLabel
import com.dorderio.core.util.toast
import com.dorderio.core.util.topPadding
import de.greenrobot.event.EventBus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import app.ui.ItemPopupMenu as OptionsPopupMenu
import java.net.URLEncoder
import java.util.Stack
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Subclasses supply the asset type, per-folder cache access, item factories and the add action;
 * this class does fetching, caching, menus and events. Positions in items include the leading
 * placeholders, so indices into the folder cache are shifted by addPlaceholder.
 */
abstract class BrandKitElements<T : BrandKitAsset> : LockableRecyclerScreenFragment<T>(), Searchable {
    companion object {
        /**
         * View types returned by getItemViewType for item types "ADD", "ADD_EXTRA" and "SECTION";
         * every other item type maps to 0.
         */
        const val VIEW_TYPE_ADD = 1
        const val VIEW_TYPE_ADD_EXTRA = 2
        const val VIEW_TYPE_SECTION = 3

        /**
         * Held in the companion, so one value is shared by all instances; cmdMediaSelected copies
         * it onto each selected media as willReplaceSvgId.
         */
        var svgIdToReplace: String? = null
    }

    /**
     * Read from argAutomationFlow in onCreate; when true, editable is false, supportsPlaceholders
     * is false and the folders argument is parsed.
     */
    var automationFlow = false
        private set

    /**
     * Used as the current folder only while folderStack is empty; submitting a non-empty search
     * resets it to 0.
     */
    var rootFolderId = 0L

    /**
     * Only parsed in automation flow from the argFolders JSON; a non-null value makes isSearchable
     * false and feeds onlyFoldersShown.
     */
    var folders: List<BrandKitFolder>? = null
        private set

    /**
     * Computed in onCreate; gates the add placeholder, the name and remove menu entries, inline
     * renaming and the header add button.
     */
    var editable = false

    /**
     * Only created for editable manager screens in onCreateView; the insets listener updates its
     * bottomInset.
     */
    private var dragListener: ScrollOnDragListener? = null

    /**
     * Consumed once in setItems: it is cleared and argAddFlow is removed from the arguments, so
     * onAddClick runs after the first list load only.
     */
    private var addFlow = false

    /**
     * Kept while the storage permission request with code 5002 is open; onRequestPermissionsResult
     * either retries the download or drops it.
     */
    private var pendingDownloadItem: BrandKitAsset? = null

    /**
     * Asset id from an upgrade result whose item was not yet in items; the next setItems with a
     * non-empty list looks it up and starts background removal.
     */
    private var pendingItemId: Long? = null

    /**
     * Backing field for the Searchable query; onCreate fills it from userPrefs when it is empty.
     */
    var searchQuery = ""

    override val query: String
        get() = searchQuery

    override fun setQuery(query: String) {
        searchQuery = query
    }

    /**
     * Upload and selection events are only handled when their flow is in this list, or in the
     * placeholder list when placeholders are supported.
     */
    open val mediaPickingFlows: List<MediaPickingFlow> = emptyList()

    open val placeholderMediaPickingFlows: List<MediaPickingFlow> get() = mediaPickingFlows

    /**
     * Opened folders, top is the current folder. cmdBrandKitElementSelected pushes,
     * navigateUpFolder pops, a non-empty search clears it.
     */
    private val folderStack = Stack<BrandKitFolder>()

    /**
     * Replaced in onCreate from the argBrandKitContext ordinal; placeholderContext is derived from
     * its isCompany flag at the same time.
     */
    var brandKitContext = BrandKitContext.defaultContext()
        private set

    var placeholderContext = BrandKitContext.defaultPlaceholderContext()
        private set

    /**
     * Looked up lazily from the fragment view; both stay null when the layout lacks the view, so
     * every use is null-safe.
     */
    val progressContainer: View? by LazyFragmentView<View>(this, R.id.flProgress, true)

    val uploadProgressBar: ProgressBar? by LazyFragmentView<ProgressBar>(this, R.id.progressBarUpload, true)

    val designRepository: DesignRepository
        get() = Dorderio.designRepository

    val sizeRepository: SizeRepository
        get() = Dorderio.sizeRepository

    /**
     * For example, with an empty stack and rootFolderId 0 this is 0, the root; after opening a
     * folder with folderId 42 it is 42.
     */
    val folderId: Long
        get() = if (folderStack.empty()) rootFolderId else folderStack.peek().folderId

    /**
     * Reads and writes the subclass cache for the current folder; fetchOnCreate only fetches while
     * this is null for the folder.
     */
    var currentFolderItems: MutableList<T>?
        get() = getItemsInFolder(folderId)
        set(value) = setItemsInFolder(folderId, value)

    /**
     * The asset type chooses the path, and isCompany switches between the company and user
     * variants.
     */
    private val endpoint: String
        get() = type.endpoint(brandKitContext.isCompany)

    abstract val type: BrandKitAssetType

    abstract fun getItemsInFolder(folderId: Long): MutableList<T>?

    abstract fun setItemsInFolder(folderId: Long, value: List<T>?)

    abstract fun onAddClick(type: String = "ADD", elementType: BrandKitAssetType = this.type)

    abstract fun copyItem(item: T): T

    abstract fun createPlaceholder(type: String): T

    abstract fun createItemFrom(joItem: JSONObject): T?

    open fun T.offerBackgroundRemoval(): Boolean = false

    open fun T.offerCreatingDesign(): Boolean = false

    open fun T.offerEditing(): Boolean = false

    open fun hasAddPlaceholder(): Boolean = false

    open fun isIconLibrary(): Boolean = this is BrandKitIcons

    open fun isBrandKit(): Boolean = this is BrandKit

    override val layoutRes get() = R.layout.fragment_brand_kit_elements

    open val isSearchable: Boolean
        get() = folders == null

    open val paginationThreshold: Int
        get() = 1

    override fun getSearchDelay(): Long = 200L

    override val isHeaderShown: Boolean
        get() = false

    override val refreshOnResume: Boolean
        get() = false

    /**
     * Cell count from screen width: a 1080 px phone gives 1080 / 120 = 9 columns; a very narrow
     * width such as 200 gives max(2, 1) = 2.
     */
    override val spanCount: Int
        get() = max(2, displaySize().x / (if (isTablet) 160 else 120))

    /**
     * Keeps data age apart per context and per folder or query, for example super.dataKey +
     * "_company_" + "logo" while searching, or + "_user_0" at the root.
     */
    override val dataKey: String
        get() = super.dataKey + "_" + (if (brandKitContext.isCompany) "company" else "user") + "_" +
                if (isSearchable && !isBrandKit() && query.isNotEmpty()) query else folderId.toString()

    /**
     * Checked in order: folders-only screens show no message, subfolders show the folder-empty
     * text, an editable screen with a loaded cache and no active search shows the not-created-yet
     * text, anything else shows no results.
     */
    override val emptyMessageRes: Int
        get() = if (onlyFoldersShown()) 0
        else if (folderId > 0L) R.string.this_folder_is_empty
        else if (editable && !onlyFoldersShown() && currentFolderItems != null && (!isSearchable || query.isEmpty()))
            R.string.you_have_not_created_any_items_yet_library
        else R.string.no_results

    /** Number of "add" placeholder cells shown in front of the items. */
    open val addPlaceholder: Int
        get() {
            // With placeholder support, an empty or unloaded cache still gets a placeholder when
            // the current folder holds a subfolder whose type5 matches this type; a missing folder
            // entry or no match returns 0.
            if (hasAddPlaceholder()) {
                val cached = currentFolderItems
                if (cached == null || cached.isEmpty()) {
                    val folders = brandKitContext.brandKitFolders[folderId] ?: return 0
                    if (folders.none { it.type5.equals(type.name, ignoreCase = true) }) return 0
                }
            } else {
                // Without placeholder support a placeholder appears only for a loaded but empty
                // cache; an unloaded or non-empty cache returns 0.
                val cached = currentFolderItems
                if (cached == null || cached.isNotEmpty()) return 0
            }
            // This base getter returns only 0 or 1; setItems also handles larger values an
            // override may return.
            return if (editable && !onlyFoldersShown() && (!isSearchable || query.isEmpty())) 1 else 0
        }

    /** At the root of an automation flow whose folders don't include the root, only folders can be picked. */
    open fun onlyFoldersShown(): Boolean =
        type != BrandKitAssetType.FOLDER && folderId <= 0L && folders?.none { it.id == 0L } == true

    /**
     * Placeholder upload events are ignored for limited users, manager and placeholder contexts,
     * active searches and automation flow.
     */
    open fun supportsPlaceholders(): Boolean = !isLimitedUser && !brandKitContext.isManager &&
            !brandKitContext.isPlaceholder && query.isEmpty() && !automationFlow

    override val isEmptyStateVisible: Boolean get() {
        // The empty view needs an empty, non-loading list first; items made up only of add
        // placeholders count as empty through isEmpty.
        if (!(showsEmptyView && isEmpty() && !isLoading)) return false
        // Without an active search, a non-empty or unloaded cache hides the empty view, except
        // when the user lacks brand kit access and the cache is null.
        if (!isSearchable || query.isEmpty()) {
            val cached = currentFolderItems
            if ((cached == null || cached.isNotEmpty()) && (hasBrandKitAccess || currentFolderItems != null)) return false
        }
        if (onlyFoldersShown()) return false
        // Icon libraries show the empty view only when the current folder has no subfolder of this
        // type; a missing folder entry keeps it hidden.
        if (!isIconLibrary()) return true
        val folders = brandKitContext.brandKitFolders[folderId] ?: return false
        return folders.none { it.type5.equals(type.name, ignoreCase = true) }
    }

    /**
     * Folders-only screens never fetch items, so they never report a need to refresh.
     */
    override fun needsRefresh(dataKey: String): Boolean = super.needsRefresh(dataKey) && !onlyFoldersShown()

    override fun canRefresh(): Boolean = super.canRefresh() && hasBrandKitAccess

    /**
     * Fetches on view creation only when the current folder has no cached list, the screen shows
     * items, and either the data is stale or the user has access.
     */
    open fun fetchOnCreate(): Boolean =
        (needsRefresh(dataKey) || hasBrandKitAccess) && !onlyFoldersShown() && currentFolderItems == null

    /**
     * Pagination applies at the root only; folder contents arrive in one request.
     */
    override val isPaginated: Boolean get() = isPaginationEnabled() && folderId <= 0L

    /**
     * Section rows stretch across all grid columns.
     */
    override fun isFullSpan(item: T): Boolean = item.type == "SECTION"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores what saveState stored in onSaveInstanceState, before the query and context are
        // read below.
        arguments.restoreState(savedInstanceState)

        if (query.isEmpty())
            // The last search is stored per screen name, so each screen reopens with its own
            // previous query.
            searchQuery = userPrefs.stringOrEmpty("prefsKeyLastSearchFor_" + (screen as Screen).name)

        if (arguments?.containsKey("argBrandKitContext") == true) {
            // The context is passed as an enum ordinal; the placeholder context follows the
            // company or user choice of the main context.
            brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
            placeholderContext = if (brandKitContext.isCompany) BrandKitContext.COMPANY_PLACEHOLDERS
            else BrandKitContext.USER_PLACEHOLDERS
        }

        // Must be read before the folders parsing and the editable rule below, which both depend
        // on it.
        automationFlow = arguments?.getBoolean("argAutomationFlow") == true

        if (automationFlow) {
            folders = arguments?.getString("argFolders")?.let { json ->
                ArrayList<BrandKitFolder>().also { list ->
                    JSONArray(json).mapObjectsTo(list) { joItem -> BrandKitFolder(joItem) }
                }
            }

            if (type != BrandKitAssetType.COLOR)
                // A single allowed folder is opened right away, except for colors;
                // navigateUpFolder keeps this folder pinned by the same rule.
                folders?.singleOrNull()?.let { folderStack.push(it) }
        }

        // Company assets need the assets_manage permission; placeholder contexts and automation
        // flow are never editable.
        editable = (!brandKitContext.isCompany || hasPermission("assets_manage")) &&
                !brandKitContext.isPlaceholder && !automationFlow

        addFlow = arguments?.getBoolean("argAddFlow") == true
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Attaches recyclerView to the brandKit entry for this type; palette, font, folder and
        // content have no entry and skip the set call.
        when (type) {
            BrandKitAssetType.COLOR -> brandKit.colorList
            BrandKitAssetType.PALETTE, BrandKitAssetType.FONT, BrandKitAssetType.FOLDER, BrandKitAssetType.CONTENT -> null
            BrandKitAssetType.IMAGE -> brandKit.imageList
            BrandKitAssetType.LOGO -> brandKit.logoList
            BrandKitAssetType.ICON -> brandKit.elementList
            BrandKitAssetType.VIDEO -> brandKit.videoList
            BrandKitAssetType.TEXT -> brandKit.textList
        }?.set(recyclerView)

        val padding = dp(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Only a top-level screen in a drawer activity reserves room for the bottom navigation;
        // embedded instances are covered by their parent.
        if (activity is DrawerActivity && parentFragment !is BrandKitElements<*>)
            recyclerView.bottomPadding = pixelSize(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom

        // Drag and drop into folders is limited to editable manager screens and to types other
        // than color, font and folder.
        if (type != BrandKitAssetType.COLOR && type != BrandKitAssetType.FONT && type != BrandKitAssetType.FOLDER &&
            editable && brandKitContext.isManager) {
            dragListener = RecyclerDragListener(this)
            recyclerView.setOnDragListener(dragListener)
        }

        // The base paddings are captured once, so each insets pass adds the inset to the original
        // value instead of stacking it on the last result.
        val paddingTop = recyclerView.paddingTop
        val paddingBottom = recyclerView.paddingBottom

        recyclerView.setOnApplyWindowInsets { insets ->
            if (brandKitContext == BrandKitContext.SETUP)
                // Only the SETUP context pads the top for the status bar.
                topPadding = insets.systemWindowInsetTop + paddingTop
            if (parentFragment !is BrandKitElements<*>)
                bottomPadding = insets.systemWindowInsetBottom + paddingBottom
            dragListener?.bottomInset = insets.systemWindowInsetBottom
        }

        // Runs after the recycler is configured, so results from the fetch have a view to land in.
        if (fetchOnCreate())
            fetchItems(true)
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        // Passing the query on when a page of a parent pager becomes visible keeps sibling pages
        // searching for the same text; the brand assets screen is left out.
        if (isVisibleToUser && isSearchable && parentPager != null && parentScreen?.screen != Screen.BRAND_ASSETS)
            BusEvent("cmdNewSearchString", query, data = screen).post()
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // Placeholder cells start the add action with their own type; any other item counts as a
        // selection.
        if (item.type != "ADD" && item.type != "ADD_EXTRA")
            onElementSelected(item)
        else
            onAddClick(item.type)
    }

    override fun onItemLongClick(v: View, position: Int) {
        val item = items[position]

        if (item.type != "ADD" && item.type != "ADD_EXTRA") {
            // Managers on editable screens drag items into folders, but not while a search is
            // active; other users only get the menu, and only if they can edit or the item has a
            // thumbnail.
            if (editable && brandKitContext.isManager && (!isSearchable || query.isEmpty())) {
                Analytics.track("Start library drag", mapOf("item" to item.type))
                FolderDragListener.startDrag(this, v, item)
            } else if (editable || item.defaultThumbUrl.isNotEmpty())
                showItemMenu(v, position)
        }
    }

    fun add(position: Int, item: T, toCache: Boolean) {
        // The offset and the empty state are read before inserting, since both change afterwards.
        // With one placeholder, inserting at list position 1 goes to cache index 1 - 1 = 0.
        val cacheOffset = if (toCache) addPlaceholder else 0
        val wasEmpty = hasAddPlaceholder() && isEmpty()

        add(position, item)

        if (toCache)
            currentFolderItems?.add(position - cacheOffset, item)

        BusEvent("cmdBrandKitItemsUpdated", type).post()

        // When the list held only placeholders, rebuilding from the cache lets addPlaceholder be
        // recomputed for the new contents.
        if (wasEmpty)
            refreshFromCache()
    }

    fun addAll(position: Int, items: Collection<T>, toCache: Boolean) {
        // Same offset rule as add: with one placeholder, items inserted at position 1 go to cache
        // index 0.
        val cacheOffset = if (toCache) addPlaceholder else 0
        val wasEmpty = hasAddPlaceholder() && isEmpty()

        super.add(position, items)

        if (toCache)
            currentFolderItems?.addAll(position - cacheOffset, items)

        BusEvent("cmdBrandKitItemsUpdated", type).post()

        if (wasEmpty)
            refreshFromCache()
    }

    fun remove(item: T, fromCache: Boolean): T? {
        val removed = super.remove(item)
        // Only a real removal can make the list empty and trigger the rebuild below.
        val becameEmpty = removed != null && hasAddPlaceholder() && isEmpty()

        if (fromCache) currentFolderItems?.let { list ->
            try {
                // Cache entries are matched by assetId, not position; with no match indexOfFirst
                // gives -1 and the exception from removeAt is logged instead of thrown.
                list.removeAt(list.indexOfFirst { it.assetId == item.assetId })
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log(6, t)
            }
        }

        BusEvent("cmdBrandKitItemsUpdated", type).post()

        if (becameEmpty)
            refreshFromCache()

        return removed
    }

    fun set(position: Int, item: T, inCache: Boolean): T {
        // The displayed slot is replaced by position, while the cached entry is found by assetId;
        // a missing entry is logged like in remove.
        val previous = super.set(position, item)

        if (inCache) currentFolderItems?.let { list ->
            try {
                list[list.indexOfFirst { it.assetId == item.assetId }] = item
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log(6, t)
            }
        }

        BusEvent("cmdBrandKitItemsUpdated", type).post()

        return previous
    }

    /**
     * Base-class list changes are routed through the cache-syncing versions; a single added item
     * goes right after the placeholders.
     */
    override fun add(item: T) = add(addPlaceholder, item, true)

    override fun add(position: Int, items: Collection<T>) = addAll(position, items, true)

    override fun remove(item: T): T? = remove(item, true)

    override fun set(position: Int, item: T): T = set(position, item, true)

    /**
     * Folders-only screens and active searches on non-brand-kit screens never draw from the folder
     * cache, since search results are not cached.
     */
    override val cachedItems: List<T> get() =
        if (onlyFoldersShown()) emptyList()
        else if (isSearchable && !isBrandKit() && query.isNotEmpty()) emptyList()
        else currentFolderItems ?: emptyList()

    override fun setItems(items: Collection<T>?) {
        super.setItems(
            when (addPlaceholder) {
                0 -> items
                1 -> setOf(createPlaceholder("ADD")) + (items ?: emptySet())
                else -> setOf(createPlaceholder("ADD"), createPlaceholder("ADD_EXTRA")) + (items ?: emptySet())
            }
        )

        // Runs after the list is in place, so the folder header and the pending actions see the
        // new items.
        lifecycleScope.launchUiNow {
            updateFolder()

            if (addFlow) {
                addFlow = false
                arguments?.remove("argAddFlow")
                onAddClick()
            } else if (!items.isNullOrEmpty()) {
                // The pending background removal is tried only once the list has items; the id is
                // cleared even when no item matches.
                pendingItemId?.let { itemId ->
                    pendingItemId = null
                    items.find { it.assetId == itemId }?.let { removeBackgroundOf(it) }
                }
            }
        }
    }

    /**
     * Negative types are created here; the placeholder types share one holder that binds nothing,
     * and unknown types throw.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = when (viewType) {
        -2 -> BrandKitFoldersViewHolder(v)
        -1 -> super.createViewHolder(v, viewType)
        VIEW_TYPE_ADD, VIEW_TYPE_ADD_EXTRA -> AddItemViewHolderImpl(v)
        else -> throw IllegalArgumentException()
    }

    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_folders
        -1 -> {
            super.getLayoutResId(viewType)
            R.layout.progress_pagination
        }
        else -> throw IllegalArgumentException()
    }

    /**
     * Types 0 and 3 are left to subclasses, which override createViewHolder and getLayoutResId for
     * them.
     */
    override fun getItemViewType(position: Int): Int = when (items[position].type) {
        "ADD" -> VIEW_TYPE_ADD
        "ADD_EXTRA" -> VIEW_TYPE_ADD_EXTRA
        "SECTION" -> VIEW_TYPE_SECTION
        else -> 0
    }

    /**
     * A list that holds only "ADD" or "ADD_EXTRA" cells counts as empty.
     */
    override fun isEmpty(): Boolean = super.isEmpty() || items.all { it.type.startsWith("ADD") }

    /**
     * Creates this asset on the server: order is one past the last cached item, so a last order of
     * 4 gives 5 and an empty list gives 1; a null base sets omitOrder instead.
     */
    fun T.add(baseOrderOn: List<T>? = currentFolderItems, modifyResult: ((T) -> Unit)? = null, with: (T) -> Unit) {
        if (baseOrderOn != null)
            order = (baseOrderOn.lastOrNull()?.order ?: 0) + 1
        else
            omitOrder = true

        // Assigns the asset's own folderId, so it is created in the folder that is open now.
        folderId = this@BrandKitElements.folderId
        // The caller's setup runs after order and folder are set and before the asset is
        // serialized.
        with(this)
        showProgress()
        Analytics.track("Add library $type")

        lifecycleScope.launch {
            // The JSON from the POST is turned into an item; a null result or a failed parse ends
            // in showError.
            var response = repository.request<JSONObject>(endpoint, toJson().toBody(), this@BrandKitElements.brandKitContext.baseUrl, MethodType.POST)
            var element = response.result?.let { createItemFrom(it) }

            // Labels are only stored when sent separately after creation
            if (tags != null && (element?.tags?.length() ?: 0) == 0 && element != null) {
                // The tags are added to the returned JSON and sent back with a PUT on the new
                // asset's id; the PUT result replaces the element.
                response.result!!.put("tags", jsonObject().put("labels", tags))
                response = repository.request<JSONObject>(
                    "$endpoint/${element.assetId}", response.result!!.toBody(), this@BrandKitElements.brandKitContext.baseUrl, MethodType.PUT
                )
                element = response.result?.let { createItemFrom(it) }
            }

            if (element != null) {
                // Marked as just created before modifyResult, then added through the cache-syncing
                // add after the placeholders.
                element.justCreated = true
                modifyResult?.invoke(element)
                this@BrandKitElements.add(element)

                // The toast tells the user the upload finished while they are on another screen.
                if (!visibleToUser)
                    toast(R.string.finished)
            } else
                showError(true)

            hideProgress()
        }
    }

    fun T.remove() {
        showProgress()
        Analytics.track("Remove library $type")

        // Sections are removed by the subclass hook; other assets get a DELETE and leave the list
        // only on a status below 300.
        if (type == "SECTION")
            onSectionRemoved(this)
        else lifecycleScope.FirestarterK<JSONObject>(
            env = this@BrandKitElements.brandKitContext.baseUrl,
            endpoint = "$endpoint/$assetId",
            method = MethodType.DELETE
        ) { response ->
            if (response.status < 300)
                remove(this@remove, true)
            else
                showError(true)

            hideProgress()
        }
    }

    fun T.update(vhToDisableFocus: ElementViewHolder? = null, with: T.() -> Unit) {
        // A clone gets the changes, so the shown item stays as it was until the PATCH succeeds;
        // updateItem then swaps in the clone by assetId.
        val clone = copyItem(this)
        clone.with()
        // The cell's editing is turned off during the request and turned back on after it, whether
        // the call worked or not.
        vhToDisableFocus?.setEditing(false)
        showProgress()
        Analytics.track("Update library $type")

        lifecycleScope.FirestarterK<JSONObject>(
            env = this@BrandKitElements.brandKitContext.baseUrl,
            endpoint = "$endpoint/$assetId",
            method = MethodType.PATCH,
            params = clone.toJson().toBody()
        ) { response ->
            if (response.result != null)
                updateItem(clone) { it.assetId == this@update.assetId }
            else
                showError(true)

            vhToDisableFocus?.setEditing(true)
            hideProgress()
        }
    }

    open fun drop(item: T, newParent: BrandKitAsset?, vh: ElementViewHolder?) {
        // Only folders or null count as targets; null, or a folder without a positive id, means
        // the root.
        val newFolderId = (newParent as? BrandKitFolder)?.folderId ?: 0L

        if (newParent == null || newParent is BrandKitFolder) {
            val oldFolderId = folderId
            val clone = copyItem(item)
            // Moving to the root sends folderId -1 in the PATCH; a folder target sends its id.
            clone.folderId = if (newFolderId > 0L) newFolderId else -1L
            vh?.setEditing(false)
            ((parentFragment as? Recycler<*>) ?: this).showProgress()

            lifecycleScope.FirestarterK<JSONObject>(
                env = brandKitContext.baseUrl,
                endpoint = "$endpoint/${item.assetId}",
                method = MethodType.PATCH,
                params = clone.toJson().toBody()
            ) { response ->
                if (response.result != null) {
                    // The item leaves the list only if the user is still in the folder it came
                    // from when the response arrives; the target folder's cache gets the clone
                    // only if it is loaded.
                    if (oldFolderId == folderId)
                        remove(item)
                    if (newFolderId > 0L)
                        getItemsInFolder(newFolderId)?.add(clone)
                } else
                    showError(true)

                vh?.setEditing(true)
                ((parentFragment as? Recycler<*>) ?: this).hideProgress()
            }
        }
    }

    fun assertBrandKitUnlocked(
        toUseExistingContent: Boolean = false,
        target: String = name ?: "Brand Kit Elements"
    ): Boolean {
        // Signed-out users with an account are sent to sign in, users without access get an
        // upgrade prompt; both return false, only access returns true.
        if (!isSignedIn() && hasAccount)
            signIn()
        else if (hasBrandKitAccess)
            return true
        else {
            toast(R.string.upgrade_now_to_unlock_brand_kit)
            activity.showUpgrade("${if (toUseExistingContent) "Use" else "Add"} $target")
        }

        return false
    }

    open fun onPhotoUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {}

    open fun removeBackgroundOf(item: T) {}

    open fun onSectionRemoved(item: T) {}

    open fun onItemRenamed(item: T, viewHolder: ElementViewHolder?, name: String) {}

    open fun T.edit() {}

    open fun onElementSelected(item: T) = selectElement(item, null)

    fun selectElement(item: BrandKitAsset, mediaPickingFlow: MediaPickingFlow?) {
        if (!assertBrandKitUnlocked(true))
            return

        // Editor contexts close the picker with back, manager contexts preview the item; either
        // way the selection event is posted afterwards.
        if (brandKitContext.isEditor)
            activity?.onBackPressed()
        else if (brandKitContext.isManager)
            item.showPreview()

        BusEvent(
            "cmdBrandKitElementSelected", screenKey, data = item, ref = brandKitContext, flow = mediaPickingFlow
        ).post()

        // Non-manager pickers hosted in these activities finish after posting the selection.
        if (!brandKitContext.isManager && (activity is MediaPickerActivity || activity is ContainerActivity))
            activity?.finish()
    }

    fun RecyclerScreenFragment<T>.BaseItemHolder.doOnChange(
        et: EditTextWithOnBack,
        defaultToZero: Boolean = false,
        action: (T, String) -> Unit
    ) {
        // Done clears focus, which fires the focus listener below; focus loss is the single point
        // where the action runs.
        et.doOnDone {
            if (defaultToZero && et.currentText.isEmpty())
                et.setText(formatNumber(0))
            et.post { et.clearFocus() }
        }

        // Back on the keyboard also clears focus, so it commits the edit like done.
        et.setOnEditTextImeBackListener { _, _ -> et.clearFocus() }

        et.setOnFocusChangeListener { _, hasFocus ->
            val text = et.currentText

            if (hasFocus) {
                // With defaultToZero, a field showing 0 is cleared on focus so the user can type a
                // new number.
                if (defaultToZero && (text == "0" || text == formatNumber(0)))
                    et.setText("")
            } else {
                // An empty field falls back to the formatted zero, and the action gets that zero,
                // not an empty string.
                val empty = defaultToZero && text.isEmpty()

                if (empty)
                    et.setText(formatNumber(0))

                // The action gets the item at the holder's current position; a holder without a
                // position skips it.
                itemPosition?.let { action(items[it], if (empty) formatNumber(0) else text) }
            }
        }
    }

    fun BrandKitAsset.download() {
        val url = downloadUrl

        // Assets tagged with the AI logo maker flow need Pro Plus to download; others need a URL
        // and the storage permission.
        if (tags?.containsValue(MediaPickingFlow.AI_LOGO_MAKER.toKey()) == true && !isProPlus())
            activity.showUpgrade("Download AI logo from assets")
        else if (url != null && checkPermissions(5002, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            activity?.let {
                Analytics.track("Download library $type")
                it.startServiceCompat(DownloadAndOpenFileService.createIntent(it, url, label))
            }
        } else if (url != null)
            // The permission request is open, so the asset is kept for onRequestPermissionsResult
            // to retry; a null URL does nothing.
            pendingDownloadItem = this
    }

    fun showError(userAction: Boolean = false) {
        // The second line of the message depends on the connection check; userAction passes -2
        // instead of 0 and adds an OK action that dismisses it.
        checkConnection { online ->
            toolbarActivity?.showMessage(
                string(R.string.could_not_access_your_brand_kit) + "\n" +
                        string(if (online) R.string.please_try_again_soon else R.string.please_check_your_connection),
                if (userAction) -2 else 0,
                color(R.color.error)
            )?.apply { if (userAction) setAction(string(android.R.string.ok)) { dismiss() } }
        }
    }

    fun T.editName(position: Int) {
        if (!isUsable)
            return

        // The list position is mapped to the adapter position to find the cell's holder for inline
        // editing.
        val holder = recyclerView.findViewHolderForAdapterPosition(getViewPosition(position)) as? BrandKitElements<T>.NamedElementViewHolder

        // When the cell is off screen or has no name field, a text dialog is used instead.
        if (holder == null || !holder.focusNameField()) {
            textInputDialog(
                R.string.preset_name,
                if (!label.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
                text = label
            ) { newName ->
                if (newName != label && (newName.isNotEmpty() || !label.isNullOrEmpty())) {
                    if (type == "SECTION") {
                        holder?.setEditing(false)
                        showProgress()
                        onItemRenamed(this, holder, newName)
                    } else
                        update { label = newName }
                }

                null
            }
        }
    }

    open fun showItemMenu(v: View, position: Int) {
        val item = items[position]
        val hostActivity = activity ?: return
        // Manager screens anchor non-section menus at the bottom end, others at the end only.
        val popup = OptionsPopupMenu(
            hostActivity, v,
            if (item.type != "SECTION" && brandKitContext.isManager) Gravity.BOTTOM or Gravity.END else Gravity.END
        )

        popup.setTitles(
            R.id.remove_background to R.string.remove_image_background,
            R.id.create_design to R.string.create_design_from_this_image,
            R.id.edit to R.string.edit,
            R.id.download to R.string.download,
            R.id.edit_name to if (!item.label.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
            R.id.delete to R.string.remove
        )
        popup.inflate(R.menu.brand_kit_element)

        // Each entry is kept only when the item or screen supports it and gets its brandKit hook;
        // unsupported entries are removed from the inflated menu.
        if (item.offerBackgroundRemoval())
            brandKit.button.removeBackground.set(popup.menu.findItem(R.id.remove_background))
        else
            popup.menu.removeItem(R.id.remove_background)

        if (item.offerCreatingDesign())
            brandKit.button.createDesign.set(popup.menu.findItem(R.id.create_design))
        else
            popup.menu.removeItem(R.id.create_design)

        if (item.offerEditing())
            brandKit.button.edit.set(popup.menu.findItem(R.id.edit))
        else
            popup.menu.removeItem(R.id.edit)

        if (item.defaultThumbUrl.isEmpty())
            popup.menu.removeItem(R.id.view)
        else
            brandKit.button.view.set(popup.menu.findItem(R.id.view))

        if (item.downloadUrl == null)
            popup.menu.removeItem(R.id.download)
        else {
            val download = popup.menu.findItem(R.id.download)
            brandKit.button.download.set(download)

            // For AI logo maker assets without Pro Plus, the download title is given a highlighted
            // Pro Plus only note in brackets.
            if (item.tags?.containsValue(MediaPickingFlow.AI_LOGO_MAKER.toKey()) == true && !isProPlus())
                download.title = formatString(
                    R.string.s1_s2_in_brackets, download.title!!, string(R.string.pro_plus_only).highlighted()
                )
        }

        if (editable) {
            brandKit.button.editName.set(popup.menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(popup.menu.findItem(R.id.delete))
        } else {
            popup.menu.removeItem(R.id.edit_name)
            popup.menu.removeItem(R.id.delete)
        }

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.create_design -> createDesign(designRepository, sizeRepository, item.toMedia(), false)
                // Ordinary assets are removed at once; sections and folders need confirmation
                // first.
                R.id.delete -> if (item.type != "SECTION" && type != BrandKitAssetType.FOLDER)
                    item.remove()
                else alertCompat(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                    positiveButton(R.string.remove) { item.remove() }
                    cancelButton { }
                }.showSafely()
                R.id.download -> item.download()
                R.id.edit -> item.edit()
                R.id.edit_name -> item.editName(position)
                // Guests are asked to sign in, users without Pro or business get an upgrade that
                // unlocks this item, and everyone else starts background removal.
                R.id.remove_background -> when {
                    isGuest -> activity.promptSignIn("Remove background from ${type.toLabel()} assets")
                    !com.dorderio.app.utilities.isPro && !isBusiness -> activity.showUpgrade(
                        "Remove background from ${type.toLabel()} assets",
                        unlocksAction = true,
                        itemId = item.assetId.toString(),
                        callerFragment = this
                    )
                    else -> removeBackgroundOf(item)
                }
                R.id.view -> item.showPreview()
            }

            true
        }

        popup.show()
    }

    open fun BrandKitAsset.showPreview() {
        // Images and logos with a logoType other than 2 preview their url, logoType 2 previews its
        // thumbnail; background removal is offered for images and logoType 1.
        val (url, size, backgroundRemovable) = when (this) {
            is BrandKitImage -> Triple(this.url, this.size, true)
            is BrandKitLogoOrIcon -> Triple(if (logoType == 2) defaultThumbUrl else this.url, this.size, logoType == 1)
            else -> Triple(null, null, false)
        }

        // Without both a URL and a size no viewer opens and an exception is reported.
        if (url != null && size != null) {
            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.IMAGE_VIEWER.create()
                fragment.addArguments(
                    "argUrlString" to url,
                    "argPreviewUrl" to defaultThumbUrl,
                    "argPreviewBlankSize" to size.toJsonString(),
                    "argBackRemoverFlow" to (hasBackgroundRemover && backgroundRemovable),
                    "item" to toMedia().apply { licenseId = this@showPreview.getLicenceId() ?: "" }.toJsonString()
                )
                activity.showDialog(fragment)
            }
        } else
            report(Exception("Clicked view for $type"))
    }

    /**
     * The pagination flag follows isPaginated, which is false inside folders.
     */
    override fun fetchItems(refresh: Boolean) = fetchItems(refresh, isPaginated)

    fun fetchItems(refresh: Boolean, endpointSupportsPagination: Boolean) {
        // Without access, or on folders-only screens, the cache is shown as it is and progress
        // stops.
        if (hasBrandKitAccess && !onlyFoldersShown()) lifecycleScope.launchUiNow {
            // Context, page data, key and folder are captured now, since the user may navigate
            // away before the request returns.
            val context = brandKitContext
            val paginationData = this@BrandKitElements.getPaginationData()
            val dataKey = this@BrandKitElements.dataKey
            val folderId = this@BrandKitElements.folderId
            val searching = isSearchable && !isBrandKit() && query.isNotEmpty()
            val limit = if (isTablet) 50 else 30
            // A refresh starts at 0; a next page continues after the items already counted, for
            // example first=60 after two pages of 30.
            val first = if (refresh) 0 else paginationData.itemCount
            // Folder contents come from the folder endpoint at a path ending in /resources; the
            // root uses the type's endpoint.
            var endpoint = if (folderId > 0L) BrandKitAssetType.FOLDER.endpoint(context.isCompany)
            else this@BrandKitElements.endpoint

            if (folderId > 0L)
                endpoint = "$endpoint/$folderId/resources"
            else if (refresh)
                // A root refresh also tells the folder header to refresh.
                updateFolder(true)

            if (endpointSupportsPagination)
                endpoint = "$endpoint?limit=$limit&first=$first"

            if (searching)
                // A search adds the encoded query after any page parameters, for example
                // <endpoint>?limit=30&first=0&q=blue+logo.
                endpoint = "$endpoint${if (endpoint.contains('?')) '&' else '?'}q=${URLEncoder.encode(query, "utf-8")}"

            // Only root lists share the key of context and type, so folder and search fetches skip
            // the shared pending-call bookkeeping.
            val ignorePendingCalls = folderId > 0L || searching

            // Another screen may already be fetching the same root items
            if (!ignorePendingCalls && Pair(context.isCompany, type) in repository.pendingBrandKitCalls) {
                val logPrefix = "$type${if (context.isCompany) " company" else ""} assets " +
                        (parentScreen?.let { "embedded in ${it.screen}" } ?: screen)
                logD("$logPrefix waiting for pending call")

                // Checks every 50 ms until the other fetch removes its entry.
                do {
                    delay(50L)
                } while (Pair(context.isCompany, type) in repository.pendingBrandKitCalls)

                // If the user changed folder or context while waiting, the result is no longer for
                // this screen.
                if (folderId != this@BrandKitElements.folderId || context.isCompany != brandKitContext.isCompany)
                    return@launchUiNow

                // Success means the cache is filled, an error is shown, and null means the other
                // call ended without a result, so this one fetches itself.
                when (val result = repository.brandKitCallResults[Pair(context.isCompany, type)]) {
                    is RequestResult.Success<*> -> {
                        logD("$logPrefix received success of pending call")
                        refreshFromCache()
                        hideProgress()
                        return@launchUiNow
                    }
                    is RequestResult.Error -> {
                        logD("$logPrefix received error of pending call")

                        if (result.message.isNotEmpty())
                            toolbarActivity?.showMessage(result.message, 0, color(R.color.error))
                        else
                            showError()

                        hideProgress()
                        return@launchUiNow
                    }
                    null -> logD("$logPrefix pending call was cancelled, proceeding with reattempt")
                }
            }

            try {
                if (!ignorePendingCalls) {
                    // The call is registered and any old result is cleared, so waiters read only
                    // this call's result.
                    repository.pendingBrandKitCalls.add(Pair(context.isCompany, type))
                    repository.brandKitCallResults.remove(Pair(context.isCompany, type))
                }

                val response = repository.request<JSONArray>(endpoint, null, context.baseUrl, MethodType.GET)
                // A 2xx response with no body counts as an empty list; any other status leaves
                // null and counts as a failure.
                val array = response.result ?: if (response.status < 300) JSONArray() else null

                if (array == null) {
                    if (!ignorePendingCalls) {
                        // The error is stored with an empty message, so waiting screens call
                        // showError.
                        repository.brandKitCallResults[Pair(context.isCompany, type)] =
                            RequestResult.Error(response.status, "")
                        repository.pendingBrandKitCalls.remove(Pair(context.isCompany, type))
                    }

                    // The error is shown only if the screen still shows the same folder and
                    // context.
                    if (folderId == this@BrandKitElements.folderId && context.isCompany == brandKitContext.isCompany) {
                        if (visibleToUser)
                            showError()
                        hideProgress()
                    }

                    return@launchUiNow
                }

                if (refresh)
                    paginationData.itemCount = 0

                // A folder refresh rebuilds its subfolder list from the entries of folder type
                // found in this response.
                val subfolders = if (folderId > 0L) {
                    if (refresh)
                        context.brandKitFolders[folderId] = ArrayList()
                    context.brandKitFolders[folderId]
                } else null

                val fetched = ArrayList<T>()

                array.mapObjectsTo(fetched) { joItem ->
                    val itemType = joItem.optString("type")

                    // Entries of this type are parsed; a parse failure is logged and returns null
                    // so the rest of the page still loads.
                    if (itemType.equals(type.name, ignoreCase = true)) {
                        try {
                            createItemFrom(joItem)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            BrandKitContext.logInvalidAsset(joItem, t)
                            null
                        }
                    } else {
                        if (itemType.equals(BrandKitAssetType.FOLDER.name, ignoreCase = true) && subfolders != null)
                            subfolders.add(BrandKitFolder(joItem))
                        null
                    }
                }

                // The next page starting with the current first item means the list has no more pages
                if (!refresh && fetched.isNotEmpty() && items.firstOrNull { it.assetId > 0L }?.assetId == fetched.first().assetId) {
                    fetched.clear()
                    paginationData.morePages = false
                } else if (endpointSupportsPagination) {
                    // The count grows by the raw array length, other types included; 30 entries
                    // with a limit of 30 allow another page, 12 end the list.
                    paginationData.itemCount = paginationData.itemCount + array.length()
                    paginationData.morePages = array.length() >= limit
                } else if (isPaginated)
                    paginationData.morePages = true

                if (refresh) {
                    // Search results are not written to the folder cache, so the cache always
                    // holds the unfiltered folder list.
                    if (!searching) {
                        setItemsInFolder(folderId, fetched)
                        updateDataAge(dataKey)
                    }

                    // The results show only if the same folder and context are still on screen; a
                    // page for another folder is appended to that folder's cache.
                    if (folderId == this@BrandKitElements.folderId && context.isCompany == brandKitContext.isCompany) {
                        setItems(fetched)
                        hideProgress()
                    }
                } else if (folderId == this@BrandKitElements.folderId && context.isCompany == brandKitContext.isCompany) {
                    addItems(fetched)
                    hideProgress()
                } else
                    getItemsInFolder(folderId)?.addAll(fetched)

                if (!ignorePendingCalls) {
                    repository.brandKitCallResults[Pair(context.isCompany, type)] = RequestResult.Success(Unit)
                    repository.pendingBrandKitCalls.remove(Pair(context.isCompany, type))
                }
            } finally {
                if (!ignorePendingCalls)
                    // The finally block also clears the entry if the call fails or is cancelled;
                    // with no stored result, waiters then fetch themselves.
                    repository.pendingBrandKitCalls.remove(Pair(context.isCompany, type))
            }
        } else {
            refreshFromCache()
            hideProgress()
        }
    }

    fun updateFolder(refresh: Boolean = false) {
        // Posts the folder header state: the top folder's label, or null at the root, with context
        // ordinal, query, type and current folder id.
        BusEvent(
            "cmdShowBrandKitFolders",
            if (folderStack.empty()) null else folderStack.peek().label,
            brandKitContext.ordinal,
            query,
            type,
            flag = refresh,
            eventId = folderId
        ).post()
    }

    private fun navigateUpFolder(): Boolean {
        // A single auto-opened folder stays pinned: with one allowed folder and a stack of size 1
        // nothing is popped and back goes to super.
        val pinnedFolders = if (type != BrandKitAssetType.COLOR && folders?.size == 1) 1 else 0
        if (folderStack.size > pinnedFolders) {
            folderStack.pop()
            refreshFromCache()
            // After popping, cached items of the parent folder show first, then a refresh runs if
            // its data is stale.
            refreshIfNeeded()
            return true
        }

        return false
    }

    override fun onBackPressed(): Boolean {
        // A failed back-stack read gives -1, which skips the folder pop and leaves back handling
        // to super.
        val backStackCount = try {
            childFragmentManager.backStackEntryCount
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log(6, t)
            -1
        }

        return backStackCount == 0 && navigateUpFolder() || super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1122 returns the id of the item to unlock; a missing or non-numeric id ends
        // handling.
        if (requestCode == 1122 && isBusiness && data != null) {
            val itemId = data.getStringExtra("UNLOCK_ID_VIA_FLUER")?.let { runCatching { it.toLong() }.getOrNull() }
                ?: return
            val item = items.find { it.assetId == itemId }

            // If the item is not loaded yet, the id waits for the next setItems.
            if (item != null)
                removeBackgroundOf(item)
            else
                pendingItemId = itemId
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdBrandKitItemsUpdated" -> if (event.data == type) {
                // Updates for this type refresh only when flagged, or when this view is not on
                // screen and so did not make the change itself.
                if (event.flag == true || view?.isShown != true) {
                    refreshIfNeeded()
                    updateFolder()
                }
            } else if (event.data == BrandKitAssetType.FOLDER && (hasAddPlaceholder() || isIconLibrary()) && isEmpty()) {
                if (hasAddPlaceholder())
                    refreshFromCache()
                else
                    invalidateCache()
            }
            "cmdNewSearchString" -> if (event.number != 0 && visibleToUser && (isEmpty() || query != event.text) &&
                parentPager != null && parentScreen?.screen != Screen.BRAND_ASSETS)
                onQueryTextSubmit(event.text ?: "")
            "cmdNotifyProUnlocked" -> invalidateCache()
            "cmdExecuteAction" -> if (isUsable && visibleToUser) when (event.data as? CreateFlow) {
                CreateFlow.DIGITAL_CARD -> {
                    Analytics.track("Add Digital Card Flow Triggered", mapOf("from" to "assets page"))
                    activity?.let { createIntent(it, CardOnboardingActivity::class.java) }?.let { startActivity(it) }
                    // The drawer switches to digital cards 300 ms after the onboarding activity
                    // starts.
                    delayed(300L) { EventBus.getDefault().post(DrawerItem.DIGITAL_CARDS) }
                }
                CreateFlow.EXPLORE_TEMPLATES -> {
                    Analytics.track("Add Print Card Flow Triggered", mapOf("from" to "assets page"))
                    EventBus.getDefault().post(DrawerItem.CREATE)
                }
                else -> {}
            }
            "cmdBrandKitElementSelected" -> if (type == event.ref && activity?.isFinishing == false && isUsable) {
                val folder = event.data

                // A selected folder opens only on the screen with the matching type and context
                // ordinal; it is pushed and the cache shown before any refresh.
                if (folder is BrandKitFolder && brandKitContext == BrandKitContext.values()[event.number]) {
                    folderStack.push(folder)
                    refreshFromCache()
                    refreshIfNeeded()
                }
            }
            "cmdUpdateParentIdOfElement" -> {
                val item = (event.data as? BrandKitAsset) as T?

                if (item != null && items.contains(item) && isUsable && (!isSearchable || query.isEmpty())) {
                    Analytics.track("Drop library element", mapOf("item" to item.type))
                    // Without a target, the item goes up one level: with stack [A, B] the parent
                    // is A, with a single folder getOrNull(-1) gives null, the root.
                    val newParent = event.ref as? BrandKitAsset ?: folderStack.getOrNull(folderStack.size - 2)
                    val holder = recyclerView.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(item)))
                            as? BrandKitElements<T>.ElementViewHolder
                    drop(item, newParent, holder)
                }
            }
            "cmdPhotoUploadProgressUpdate" -> if (event.flow in mediaPickingFlows && event.data == brandKitContext ||
                supportsPlaceholders() && event.flow in placeholderMediaPickingFlows && event.data == placeholderContext) {
                if (activity?.isFinishing == false && isUsable) {
                    val progress = event.number
                    progressContainer?.visibility = View.VISIBLE

                    // At 100 the bar goes indeterminate after 10 ms, since sending is done but the
                    // upload is not yet finished; values between turn it back to determinate.
                    if (progress > 0) {
                        if (progress == 100)
                            delayed(10L) { uploadProgressBar?.isIndeterminate = true }
                        else if (uploadProgressBar?.isIndeterminate == true)
                            uploadProgressBar?.isIndeterminate = false

                        uploadProgressBar?.progress = progress
                    }
                }
            }
            "cmdPhotoUploaded" -> if (event.flow in mediaPickingFlows && event.data == brandKitContext) {
                if (activity?.isFinishing == false && isUsable) {
                    // Upload results are handled only for the main context; placeholder uploads
                    // are left to other screens.
                    progressContainer?.visibility = View.GONE
                    onPhotoUploaded(event.media!!, event.flow!!)
                }
            }
            "cmdMediaSelected" -> if (event.flow in mediaPickingFlows && event.data == brandKitContext ||
                supportsPlaceholders() && event.flow in placeholderMediaPickingFlows && event.data == placeholderContext) {
                if (activity?.isFinishing == false && isUsable) {
                    progressContainer?.visibility = View.VISIBLE
                    uploadProgressBar?.isIndeterminate = true

                    val media = event.media!!
                    media.willReplaceSvgId = svgIdToReplace

                    // Uploadable media go through EditorUploader with the event's flow and
                    // context; other media skip it and are passed on as uploaded right away.
                    if (media.isUploadable) {
                        EditorUploader(
                            activity ?: return,
                            listOf(media),
                            EditorUploader.PhotoResizingLogic.Original,
                            null,
                            event.flow!!,
                            event.data as BrandKitContext
                        ).start()
                    } else {
                        if (media.url?.endsWith(".svg", ignoreCase = true) == true)
                            // An .svg URL marks the media with the svg extension before the
                            // uploaded event is posted.
                            media.confirmedExtension = "svg"

                        BusEvent("cmdPhotoUploaded", data = event.data, media = media, flow = event.flow).post()
                    }
                }
            }
            "cmdPhotoUploadCancelled" -> if (event.flow in mediaPickingFlows && event.data == brandKitContext ||
                supportsPlaceholders() && event.flow in placeholderMediaPickingFlows && event.data == placeholderContext) {
                // Cancelling only hides the progress overlay; nothing else in the list changes.
                if (activity?.isFinishing == false && isUsable)
                    progressContainer?.visibility = View.GONE
            }
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        if (!isSearchable)
            return false

        searchQuery = query
        // Saved under the same per-screen key onCreate reads, so the query comes back next time.
        userPrefs.put("prefsKeyLastSearchFor_" + (screen as Screen).name, this.query)

        if (query.isNotEmpty()) {
            // A search covers all folders, so navigation is reset to the root.
            folderStack.clear()
            rootFolderId = 0L
        }

        updateFolder()

        // Brand kit screens filter cached data, while other screens drop the cache and fetch from
        // the server.
        if (isBrandKit())
            refreshFromCache()
        else {
            invalidateCache()
            refreshIfNeeded()
        }

        return true
    }

    override fun onRefresh() {
        if (type != BrandKitAssetType.FOLDER)
            // Folder screens are told to refresh the folders of this type and context as well.
            BusEvent("cmdRefreshBrandKitFolders", count = brandKitContext.ordinal, data = type).post()

        super.onRefresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5002) {
            // A denial drops the pending download; on a grant the download is retried after 500
            // ms, and an empty result changes nothing.
            if (grantResults.anyDenied()) {
                toast(formatString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, SupportContact.appName))
                pendingDownloadItem = null
            } else if (grantResults.isNotEmpty()) delayed(500L) {
                pendingDownloadItem?.download()
                pendingDownloadItem = null
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Mirrors the restoreState call in onCreate.
        saveState(outState)
    }

    open inner class AddItemViewHolderImpl(v: View) : BaseItemHolder(v) {
        override fun bind(position: Int, item: T) {}
    }

    /**
     * Base cell with an options button that opens the item menu; optionsEnabled is fixed when the
     * holder is created.
     */
    abstract inner class ElementViewHolder(v: View) : BaseItemHolder(v) {
        private val optionsButton: ImageView? by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<ImageView>(R.id.bMore)
        }
        val optionsEnabled = editable && hasAccount

        init {
            brandKit.cell.button.options.set(optionsButton)
            optionsButton?.let { button -> button.setOnPositionClickListener { position -> showItemMenu(itemView, position) } }
            // Hidden until bind, which shows it only when showMore is true.
            optionsButton?.visibility = View.GONE
        }

        override fun bind(position: Int, item: T) {
            optionsButton?.visibility = if (showMore) View.VISIBLE else View.GONE
        }

        open val showMore: Boolean
            get() = optionsEnabled

        abstract fun setEditing(value: Boolean)
    }

    /**
     * Opens a folder screen with this screen's context, flow, type, current folder and query; the
     * top folder's label becomes its title.
     */
    inner class BrandKitFoldersViewHolder(v: View) : FoldersViewHolder<T>(this@BrandKitElements, v) {
        override val screen: Screen = Screen.BRAND_KIT_FOLDERS

        override fun prepareFragment(fragment: ScreenFragment): ScreenFragment = with(fragment) {
            addArguments(
                "argBrandKitContext" to brandKitContext.ordinal,
                "argAutomationFlow" to automationFlow,
                "index" to this@BrandKitElements.type.ordinal,
                "argFolderId" to this@BrandKitElements.folderId,
                "search_query" to this@BrandKitElements.query
            )
            setScreenTitle(if (folderStack.empty()) null else folderStack.peek().label)

            // The automation folder list is passed on only from the root, where it limits the
            // choices.
            if (this@BrandKitElements.folderId <= 0L && folders != null)
                args.putString("argFolders", this@BrandKitElements.requireArguments().getString("argFolders"))

            this
        }
    }

    /**
     * Header with an add button that is always wired to onAddClick but shown only on editable
     * screens.
     */
    open inner class HeaderViewHolder(v: View, title: String? = null) : RecyclerScreenFragment<T>.BaseItemHolder(v) {
        override fun bind(position: Int, item: T) = bindButtons(position)

        override fun onPositionChanged(position: Int) = bindButtons(position)

        val addButton: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bAdd) }
        val labelView: TextView? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvLabel) }

        init {
            if (title != null)
                labelView?.text = title

            if (type == BrandKitAssetType.FONT)
                brandKit.fontList.button.add.set(addButton)

            addButton.setOnClickListener { onAddClick() }
            addButton.visibility = View.INVISIBLE
        }

        fun bindButtons(position: Int) {
            addButton.visibility = if (editable) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Named cell with an inline name field; allowEmptyName lets a user clear an existing label.
     */
    abstract inner class NamedElementViewHolder(v: View, val allowEmptyName: Boolean = true) : ElementViewHolder(v) {
        val nameField: EditTextWithOnBack? by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<EditTextWithOnBack>(R.id.etName)
        }

        init {
            val et = nameField
            brandKit.cell.textField.name.set(et)

            if (et != null) {
                // Non-editable screens disable the field and drop its hint; editable ones commit
                // through doOnChange with the same rule as the rename dialog.
                if (editable) doOnChange(et) { item, value ->
                    if (value != item.label && (value.isNotEmpty() || allowEmptyName && !item.label.isNullOrEmpty())) {
                        if (item.type == "SECTION") {
                            setEditing(false)
                            showProgress()
                            onItemRenamed(item, this, value)
                        } else
                            item.update(this) { label = value }
                    }
                } else {
                    et.hint = null
                    et.isEnabled = false
                }
            }
        }

        /**
         * Returns false without a name field, so editName falls back to the dialog; the keyboard
         * opens after 100 ms.
         */
        open fun focusNameField(): Boolean {
            if (nameField == null)
                return false

            delayed(100L) {
                activity?.let { activity -> nameField?.let { activity.showKeyboard(it) } }
            }

            return true
        }

        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            if (showMore)
                nameField?.setHint(R.string.add_name)
            else
                nameField?.hint = null

            // Editing and the add-name hint follow showMore, so cells without options cannot be
            // renamed inline.
            nameField?.isEnabled = showMore
            nameField?.setText(item.label)
        }

        override fun setEditing(value: Boolean) {
            nameField?.editing(value)
        }
    }

    /**
     * Section row that shows its name as text and swaps to the edit field while renaming; its more
     * button then acts as accept.
     */
    open inner class SectionViewHolder(v: View) : NamedElementViewHolder(v, false), FolderDragListener.DropTarget {
        var nameEditing = false
        var draggable = false
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val moreButton: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.bMore) }
        val moreEnabled: Boolean

        init {
            if (type != BrandKitAssetType.FOLDER)
                // Sections other than in folder screens do not react to taps.
                v.setOnClickListener(null)

            v.setOnLongClickListener(this)

            nameField?.doOnDone {
                hideKeyboard(nameField)
                updateNameEditing(false)
            }

            // While renaming, the button ends editing; otherwise it opens the item menu.
            moreButton.setOnPositionClickListener { position ->
                if (nameEditing)
                    updateNameEditing(false)
                else
                    showItemMenu(itemView, position)
            }

            moreButton.visibility = View.GONE
            moreEnabled = optionsEnabled && hasAccount
        }

        /**
         * Toggles between the text and the field, clears focus when editing ends and changes the
         * button's icon, tint and brandKit hook.
         */
        private fun updateNameEditing(value: Boolean) {
            nameEditing = value
            (if (value) brandKit.cell.button.accept else brandKit.cell.button.options).set(moreButton)

            if (!nameEditing)
                nameField?.clearFocus()

            nameField?.visibility = if (nameEditing) View.VISIBLE else View.GONE
            nameView.visibility = if (!nameEditing) View.VISIBLE else View.GONE

            if (nameEditing)
                // Calls the parent's version, since this class's override would call
                // updateNameEditing again.
                super.focusNameField()

            moreButton.tint = if (nameEditing) accentColor() else moreButton.context.defaultIconColor()
            moreButton.setDrawable(if (nameEditing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        /**
         * Switching to edit mode always succeeds here, so editName never opens the dialog for
         * sections.
         */
        override fun focusNameField(): Boolean {
            updateNameEditing(true)
            return true
        }

        /**
         * The section at the holder's current position is the drop target's parent; a holder
         * without a position gives null.
         */
        override val parent: T?
            get() = itemPosition?.let { items[it] }

        val isDragged: Boolean
            get() = draggable

        override val dropScale: Float
            get() = 1.2F

        override val highlightView: View?
            get() = null

        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            nameView.text = item.label
            nameView.visibility = if (nameEditing) View.GONE else View.VISIBLE
            nameField?.visibility = if (nameEditing) View.VISIBLE else View.GONE
            moreButton.tint = if (nameEditing) accentColor() else moreButton.context.defaultIconColor()
            moreButton.setDrawable(if (nameEditing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
            moreButton.visibility = if (!showMore) View.GONE else View.VISIBLE
        }

        /**
         * Uses moreEnabled, which also requires an account, in place of optionsEnabled.
         */
        override val showMore: Boolean
            get() = moreEnabled
    }
}
