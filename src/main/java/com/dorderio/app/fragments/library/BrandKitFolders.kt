/*
 * Shows the brand kit folders for one asset type as a grid, with a header row that holds the back,
 * add-folder and add-element buttons. `onCreate` reads the root folder, title and asset type from
 * the arguments. `contentType` is lateinit, so nothing that reads it may run before `onCreate`.
 * Bus events can later move the list to another folder or search, and it reloads when `dataKey`
 * changes or the shared `folderKeys` set marks that key for refresh. Item changes request a new
 * layout while a view is active, and the folder lists are cached per folder id in
 * `brandKitContext.brandKitFolders`.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.brandKitFolders
import com.dorderio.app.model.brandKitIcons
import com.dorderio.app.model.brandKitImages
import com.dorderio.app.model.brandKitLogos
import com.dorderio.app.model.brandKitVideos
import com.dorderio.app.utilities.canFetchAllFolders
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isCustomPrintsLicense
import com.dorderio.app.utilities.isSmartTextAndBrandKitLimitsLicense
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.isScreenTall
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.assetTypeKey
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.createInputAlertWithResIds
import com.dorderio.core.util.textExtra
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode
import kotlin.math.max

class BrandKitFolders : BrandKitElements<BrandKitFolder>(), FolderDragListener {
    companion object {
        /**
         * Shared by every instance and backed by a `ConcurrentHashMap`. A data key joins it on
         * "cmdRefreshBrandKitFolders" and leaves it in `updateDataAge`, so membership marks a key
         * that is waiting for a refresh.
         */
        val folderKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    override val screen = Screen.BRAND_KIT_FOLDERS
    override var dropView: View? = null

    /**
     * Taken in `onCreate` from the index extra. Reading it earlier throws
     * `UninitializedPropertyAccessException`, and the header holder's initializer reads it.
     */
    lateinit var contentType: BrandKitAssetType

    var folderTitle: String? = null

    /**
     * `isPro` also turns true while the current `dataKey` has a refresh mark in `folderKeys`.
     */
    override val isPro get() = super.isPro || dataKey in folderKeys

    override val recycler: Recycler<*> get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments.restoreState(savedInstanceState)

        // A missing argument or a null `arguments` both give 0, the top level.
        rootFolderId = arguments?.getLong("argFolderId", 0L) ?: 0L
        folderTitle = textExtra()

        // The index extra is used as an enum ordinal, and an out-of-range index throws.
        contentType = BrandKitAssetType.values()[indexExtra()]

        if (contentType == BrandKitAssetType.LOGO)
            // `editable` is only ANDed here, so this can narrow editing but never grant it.
            editable = editable && (isCustomPrintsLicense || isPro || !brandKitContext.isCompany)
    }

    /**
     * View type -2 is the header row with the folder name and buttons, and 0 is a folder row.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<BrandKitFolder> = when (viewType) {
        -2 -> FolderViewHolder(v)
        0 -> SectionViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    override val addPlaceholder get() = 0

    fun hasPendingItems() = false

    @Suppress("SpellCheckingInspection")
    override fun getItemsInFolder(folderId: Long): MutableList<BrandKitFolder>? =
        folders?.toMutableList() ?: brandKitContext.brandKitFolders[folderId]

    override fun setItemsInFolder(folderId: Long, value: List<BrandKitFolder>?) {
        // A null value leaves the cache as it is. A non-null list is stored as a mutable copy.
        value?.let { brandKitContext.brandKitFolders[folderId] = it.toMutableList() }
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_brand_kit_current_folder
        0 -> R.layout.item_brand_kit_folder
        else -> super.getLayoutResId(viewType)
    }

    override val layoutRes get() = R.layout.fragment_wrap_content_static_list

    /**
     * The width is divided by 180 with at least one column, so a width of 1080 gives 6 and a width
     * of 150 gives 0, which becomes 1.
     */
    override val spanCount get() = max(1, screenSizeFull.x / 180)

    override val type get() = BrandKitAssetType.FOLDER
    override val isTopLevelScreen get() = false

    override val isSubscribed get() = false

    fun supportsSwipeToRefresh() = false

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.setNestedScrollingEnabled(false)
    }

    /**
     * This is null whenever `isPro` holds. Otherwise it is a label for media and text types, and
     * TEXT picks its string by license.
     */
    private val headerTitle: String? get() {
        return (if (isPro) null
        else when (contentType) {
            BrandKitAssetType.IMAGE -> R.string.photos_and_backgrounds
            BrandKitAssetType.ICON -> R.string.stickers_shapes_and_objects
            BrandKitAssetType.VIDEO -> R.string.videos
            BrandKitAssetType.FONT -> null
            BrandKitAssetType.TEXT -> if (isSmartTextAndBrandKitLimitsLicense) R.string.text else R.string.smart_text
            BrandKitAssetType.LOGO -> null
            BrandKitAssetType.COLOR -> null
            BrandKitAssetType.PALETTE -> null
            BrandKitAssetType.FOLDER -> null
            BrandKitAssetType.CONTENT -> null
        })?.let { getStringRes(it).capitalizedIndependent }
    }

    /** The host allows creating folders even on a short screen. */
    private val forceFolderCreation: Boolean
        get() = arguments?.getBoolean("argForceFolderCreation", false) == true

    /** Whether the items of [type] in folder [folderId] are cached, so that they show without a fetch. */
    private fun BrandKitContext.isVisible(type: BrandKitAssetType, folderId: Long): Boolean = when (type) {
        BrandKitAssetType.IMAGE -> brandKitImages[folderId] != null
        BrandKitAssetType.VIDEO -> brandKitVideos[folderId] != null
        BrandKitAssetType.LOGO -> brandKitLogos[folderId] != null
        BrandKitAssetType.ICON -> brandKitIcons[folderId] != null
        else -> true
    }

    /**
     * All four conditions must hold, so a subfolder such as root 5, or a TEXT list, never allows
     * creating a folder.
     */
    fun canCreateFolder() = isCustomPrintsLicense && rootFolderId == 0L && contentType != BrandKitAssetType.TEXT && (activity?.isScreenTall() == true || forceFolderCreation)

    fun needsFetchForType(type: BrandKitAssetType): Boolean {
        // The answer is true when the type differs from the list's own type or no cached items
        // exist for the root folder.
        if (contentType != type || !brandKitContext.isVisible(type, rootFolderId))
            return true

        // With items cached, a fetch is still needed when a cached folder at this root has a type
        // containing the asset type key.
        return brandKitContext.brandKitFolders[rootFolderId]?.any { it.type.contains(contentType.assetTypeKey) } == true
    }

    /**
     * Types other than the four media types always report that a fetch is needed.
     */
    fun needsFetchForContentType() = when (contentType) {
        BrandKitAssetType.IMAGE,
        BrandKitAssetType.VIDEO,
        BrandKitAssetType.LOGO,
        BrandKitAssetType.ICON -> needsFetchForType(contentType)
        else -> true
    }

    /**
     * The header is dropped (0) in the automation flow at the top level, or when folder creation
     * is allowed and nothing needs fetching. Otherwise there is one header row.
     */
    override val headerCount get() = if ((automationFlow && rootFolderId <= 0L) || (canCreateFolder() && !needsFetchForContentType())) 0 else 1

    override fun setItems(items: Collection<BrandKitFolder>?) {
        if (contentType == BrandKitAssetType.LOGO)
            // Logo editing narrows again on each set. A company kit needs the "assets_manage"
            // permission, and a restricted kit cannot edit logos.
            editable = editable && (!brandKitContext.isCompany || hasPermission("assets_manage")) && !brandKitContext.isRestricted()

        // Only items whose `type5` maps to `contentType` are kept, and a null collection is passed
        // on as null.
        super.setItems(
            items?.filter { item ->
                BrandKitAssetType.fromString(item.type5) == contentType
            }
        )
    }

    override fun createPlaceholder(type: String) = BrandKitFolder(type)

    override fun createItemFrom(joItem: JSONObject) = BrandKitFolder(joItem)

    override fun notifyLayoutDone() {
        if (rootFolderId <= 0 && searchQuery.isEmpty() && canFetchAllFolders && folders == null) { // Fetch data for all folders only in the full library, not a search or folders screen
            super.notifyLayoutDone()
        } else {
            // The else branch clears the items first and then reloads, so stale rows are not shown
            // while new data loads.
            clearItems()
            reload()
        }
    }

    /**
     * Each of the four mutations below requests a new layout, but only while `hasActiveView()`
     * reports a view.
     */
    override fun remove(position: Int): BrandKitFolder? = super.remove(position).also {
        if (hasActiveView())
            recyclerView.requestLayout()
    }

    override fun insertItems(position: Int, items: Collection<BrandKitFolder>) {
        super.insertItems(position, items)

        if (hasActiveView())
            recyclerView.requestLayout()
    }

    override fun set(position: Int, element: BrandKitFolder): BrandKitFolder {
        return set(position, element, true).also {
            if (hasActiveView())
                recyclerView.requestLayout()
        }
    }

    override fun add(position: Int, element: BrandKitFolder) {
        super.add(position, element)

        if (hasActiveView())
            recyclerView.requestLayout()
    }

    /**
     * During a search this reports an empty list instead of the base items.
     */
    override fun getItemsOrNull(): List<BrandKitFolder>? = if (searchQuery.isNotEmpty()) emptyList() else super.getItemsOrNull()

    override fun copyItem(item: BrandKitFolder) = item.copy() as BrandKitFolder

    override fun onElementSelected(item: BrandKitFolder) {
        if (assertBrandKitUnlocked(true))
            // The event carries the context ordinal, the chosen folder and `contentType`, and it
            // is sent only when `assertBrandKitUnlocked(true)` passes.
            BusEvent("cmdBrandKitElementSelected", null, brandKitContext.ordinal, null, item, contentType).send()
    }

    /**
     * The header row doubles as a drop target with no parent, and its back button is the view that
     * gets highlighted.
     */
    inner class FolderViewHolder(v: View) : BrandKitElements<BrandKitFolder>.HeaderViewHolder(v, headerTitle), FolderDragListener.DropTarget {
        private val nameText: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val backButton: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bBack) }
        val addElementButton: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bAddElement) }
        /**
         * Media, text and logo lists offer an add-element button, and the other types do not.
         */
        val showsAddElement = when (contentType) {
            BrandKitAssetType.IMAGE,
            BrandKitAssetType.ICON,
            BrandKitAssetType.VIDEO,
            BrandKitAssetType.TEXT,
            BrandKitAssetType.LOGO -> true
            BrandKitAssetType.FONT,
            BrandKitAssetType.COLOR,
            BrandKitAssetType.PALETTE,
            BrandKitAssetType.FOLDER,
            BrandKitAssetType.CONTENT -> false
        }

        init {
            // Both `when` blocks pick a handle per type and hand it the matching button. Types
            // mapped to null skip the `set` call.
            when (contentType) {
                BrandKitAssetType.IMAGE -> brandKit.imageList.button.add
                BrandKitAssetType.ICON -> brandKit.elementList.button.add
                BrandKitAssetType.VIDEO -> brandKit.videoList.button.add
                BrandKitAssetType.TEXT -> brandKit.textList.button.add
                BrandKitAssetType.LOGO -> brandKit.logoList.button.add
                BrandKitAssetType.FONT -> null
                BrandKitAssetType.COLOR -> null
                BrandKitAssetType.PALETTE -> null
                BrandKitAssetType.FOLDER -> null
                BrandKitAssetType.CONTENT -> null
            }?.set(addElementButton)

            when (contentType) {
                BrandKitAssetType.IMAGE -> brandKit.imageList.button.addFolder
                BrandKitAssetType.ICON -> brandKit.elementList.button.addFolder
                BrandKitAssetType.VIDEO -> brandKit.videoList.button.addFolder
                BrandKitAssetType.TEXT -> brandKit.textList.button.addFolder
                BrandKitAssetType.LOGO -> brandKit.logoList.button.addFolder
                BrandKitAssetType.FONT -> null
                BrandKitAssetType.COLOR -> null
                BrandKitAssetType.PALETTE -> null
                BrandKitAssetType.FOLDER -> null
                BrandKitAssetType.CONTENT -> null
            }?.set(addButton)

            addElementButton.setOnClickListener(::onAddElementClicked)
            backButton.setOnClickListener(::onBackClicked)

            // Both buttons start hidden. INVISIBLE keeps the add-element space in the layout, and
            // `onPositionChanged` sets the final state.
            addButton.visibility = View.GONE
            addElementButton.visibility = View.INVISIBLE
        }

        override val highlightView: View = backButton
        val aspectRatio = 1.5f

        /**
         * At root 0 the name and back button are gone and the label shows. At root 7 the name and
         * back button show and the label is gone. A negative root shows both the name and the
         * label.
         */
        override fun onPositionChanged(position: Int) {
            nameText.text = folderTitle
            nameText.visibility = if (rootFolderId != 0L) View.VISIBLE else View.GONE
            labelView?.visibility = if (rootFolderId > 0L) View.GONE else View.VISIBLE
            backButton.visibility = if (rootFolderId > 0L) View.VISIBLE else View.GONE
            // The add-folder button needs editing, no active search, a type that shows add-element
            // and `canCreateFolder()`.
            addButton.visibility = if (editable && searchQuery.isEmpty() && showsAddElement && canCreateFolder()) View.VISIBLE else View.GONE
            addElementButton.visibility = if (!editable) View.INVISIBLE else View.VISIBLE
        }

        override val acceptsNoParent get() = true
        override val parent: Any? get() = null
    }

    /**
     * Both parameters are ignored, and each call opens the same folder-name dialog for
     * `contentType`.
     */
    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (assertBrandKitUnlocked()) {
            createInputAlertWithResIds(
                R.string.add_new_folder,
                R.string.name,
                inputTypeFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS
            ) { addFolderNamed(it) }
        }
    }

    /**
     * This returns null after adding the folder. An empty name adds nothing and returns the
     * `add_name` string id instead.
     */
    private fun addFolderNamed(name: String) = if (name.isNotEmpty()) {
        BrandKitFolder().add {
            it.label = name
            it.type5 = contentType.assetTypeKey
        }

        null
    } else {
        R.string.add_name
    }

    /**
     * Only top-level data can count as too old, so folder contents never age out here.
     */
    override fun isDataTooOld(dataKey: String) = rootFolderId <= 0L && super.isDataTooOld(dataKey)

    override fun updateDataAge(dataKey: String, age: Long) {
        super.updateDataAge(dataKey, age)

        // Recording a new age clears the refresh mark for this key.
        folderKeys.remove(dataKey)
    }

    override fun onEventMainThread(event: BusEvent) {
        // A logo list that cannot be edited reloads when logo items change, and this check runs
        // before the `when`, whatever else the event does.
        if (event.id == "cmdBrandKitItemsUpdated" && contentType == BrandKitAssetType.LOGO) {
            if (event.data == contentType && !editable)
                reload()
        }

        when (event.id) {
            "cmdAddFolder" -> {
                // Each command acts only when the event's data equals `contentType` and `int16`
                // indexes this list's `brandKitContext`.
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.int16])
                    onAddClick()
            }
            "cmdRefreshBrandKitFolders" -> {
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.int16])
                    folderKeys.add(dataKey)
            }
            "cmdShowBrandKitFolders" -> {
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.int16]) {
                    // The key is captured before the root and query change, so the change in
                    // dataKey can be detected.
                    val keyBefore = dataKey

                    // A null `listId` returns to the top level, and a null label clears the
                    // search.
                    rootFolderId = event.listId ?: 0L
                    folderTitle = event.text
                    searchQuery = event.label ?: ""

                    // Reloads only when the key changed or the key has a refresh mark. An
                    // unchanged, unmarked key skips the reload.
                    if (keyBefore != dataKey || dataKey in folderKeys) {
                        reload()

                        // A true flag scrolls back to the first row after the reload.
                        if (event.flag == true)
                            scrollToPosition(0)
                    }
                }
            }
            else -> super.onEventMainThread(event)
        }
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }

    /**
     * This does nothing unless the parent fragment is a `BrandKitElements`.
     */
    private fun onAddElementClicked(v: View) {
        (parentFragment as? BrandKitElements<*>)?.onAddClick()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The base class saves its state first, then `saveState` adds this list's own state.
        saveState(outState)
    }
}
