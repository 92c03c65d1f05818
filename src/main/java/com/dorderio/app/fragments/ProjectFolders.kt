/*
 * Shows one level of a company's project folder tree as a grid and keeps it in step with the
 * server. The folder id selects the level, and the data key built from it names both the memory
 * and preference cache entries. A header row either pads the root or shows the current folder with
 * back and add controls. Item rows support inline renaming, deletion from a popup menu, and moving
 * by drag and drop. Each server write records the data key when it starts and changes the visible
 * list only if that key is still shown; otherwise it marks the key in pendingRefreshKeys, and
 * Event commands tell the other instances to reload.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ConcurrentSets
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.cacheFolders
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.FirestarterResult
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canCreateFolders
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.isReadOnly
import com.dorderio.app.utilities.isRestricted
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSuspended
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.delete
import com.dorderio.core.base.doDelayed
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getObject
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.iconColor
import com.dorderio.core.base.Pager
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.log
import com.dorderio.core.util.logWithPriority
import com.dorderio.core.util.onDone
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.setEditable
import com.dorderio.core.util.setIcon
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showTextInput
import com.dorderio.core.util.textString
import com.dorderio.core.util.titleArgument
import org.json.JSONObject
import app.ui.ItemPopupMenu as ActionPopupMenu
import java.util.concurrent.CancellationException
import kotlin.math.max

class ProjectFolders : RecyclerScreenFragment<ProjectFolder>(), FolderDragListener {
    companion object {
        /**
         * Shared by all instances. It holds the data keys whose server lists changed without the
         * matching list being updated. Writes add a key when the user has moved to another folder,
         * a drop adds the destination's key, and a successful fetch for a key removes it.
         */
        val pendingRefreshKeys: MutableSet<String> = ConcurrentSets.newConcurrentSet("newSetFromMap(...)")

        /** Cancelling a folder dialog needs no action. */
        @JvmStatic
        fun ignoreDialogCancel(dialog: DialogInterface) {}

        /**
         * Forwards to the private instance method of the given fragment, so the popup listener in
         * showOptions can call it.
         */
        @JvmStatic
        fun onFolderMenuItemClick(projectFolders: ProjectFolders, position: Int, folder: ProjectFolder, item: MenuItem) =
            projectFolders.onFolderMenuItemClick(position, folder, item)
    }

    /**
     * Header row with the back and add buttons. It is also a drop target that reports a null
     * parent and accepts that, so a folder dropped on the back button is sent to drop() with no
     * new parent.
     */
    inner class CurrentFolderViewHolder(v: View) : HeaderViewHolder(v), FolderDragListener.DropTarget {
        private val nameTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val backButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bBack) }
        private val addButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bAdd) }

        init {
            projects.button.parentFolder.set(backButton)
            projects.button.addFolder.set(addButton)

            backButton.setOnClickListener {
                navigateUp()
            }

            // The add button is shown when the user is neither restricted nor read-only, or may
            // create folders and is not suspended; otherwise its visibility stays as the layout
            // sets it.
            if ((!isRestricted && !isReadOnly) || (canCreateFolders && !isSuspended)) {
                addButton.visibility = View.VISIBLE

                addButton.setOnClickListener {
                    // Values are captured at click time, so the callback can tell whether the user
                    // moved to another folder while the request ran.
                    val hashCode = this@ProjectFolders.hashCode()
                    val parentId = folderId
                    val dataKey = this@ProjectFolders.dataKey
                    // The lambda returns null once the request is sent and R.string.add_name when
                    // the name is empty.
                    showTextInput(R.string.add_new_folder, R.string.name, inputType = 8192) { name ->
                        if (name.isNotEmpty()) {
                            val json = newJsonObject().put("name", name)
                            // Id 0 is the root, so leaving out "folder" creates the new folder at
                            // the top level.
                            if (parentId != 0L)
                                json.put("folder", parentId)
                            setRefreshing(true)
                            FirestarterK<ProjectFolder>(
                                Dorderio.appScope,
                                "brand/companies/%s/designs-folders".format(companyId),
                                params = jsonBody(json),
                                env = AppConfig.apiUrl,
                                method = MethodType.POST
                            ) { response ->
                                setRefreshing(false)
                                // A returned folder goes to the top of the list only if the same
                                // key is still shown; otherwise that key is marked pending. The
                                // event carries this fragment's hash so that this instance ignores
                                // it and the others reload.
                                val folder = response.result
                                if (folder != null) {
                                    if (dataKey == this@ProjectFolders.dataKey)
                                        add(0, folder)
                                    else
                                        pendingRefreshKeys.add(dataKey)
                                    Event("cmdUpdateProjectFolders", hashCode).send()
                                } else
                                    showNetworkError()
                            }
                            null
                        } else
                            R.string.add_name
                    }
                }
            }
        }

        /**
         * While a drag hovers, the back button is highlighted and scaled by 1.5.
         */
        override val highlightView: View = backButton
        override val dropScale = 1.5f

        /**
         * At the root (id 0), the name and the back button are hidden together.
         */
        override fun onPositionChanged(position: Int) {
            nameTextView.text = folderName
            nameTextView.visibility = if (folderId != 0L) View.VISIBLE else View.GONE
            backButton.visibility = nameTextView.visibility
        }

        override val parent: Any? get() = null
        override val acceptsNoParent = true
    }

    override var dropView: View? = null

    /**
     * 0 means the root folder.
     */
    var folderId = 0L
    var folderName: String? = null

    override val screen = Screen.PROJECT_FOLDERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument or missing arguments both fall back to the root.
        folderId = arguments?.getLong("argFolderId", 0L) ?: 0L
        folderName = titleArgument
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        parentScreen
        projects.folderList.set(recyclerView, screen)
        recyclerView.setBottomPadding(dpToPx(10))
        recyclerView.isNestedScrollingEnabled = false
    }

    /**
     * Example: with super.dataKey "K", company "7" and folder 42, the key is "Folder_K_7_42"; at
     * the root it is "K_7". drop() builds keys the same way for the destination folder.
     */
    override val dataKey: String get() =
        if (folderId != 0L)
            "Folder_${super.dataKey}_${companyId}_$folderId"
        else
            "${super.dataKey}_$companyId"

    override val layoutRes = R.layout.fragment_wrap_content_static_list

    // View type -2 is the header row: plain spacing at the root, otherwise the current folder controls
    override fun getLayoutResId(viewType: Int): Int =
        when {
            // This condition must match the one in createViewHolder, or a spacing layout could
            // receive a CurrentFolderViewHolder, which looks up buttons the spacing layout may not
            // have.
            viewType == -2 -> {
                if (folderId == 0L && !isRestricted && !isReadOnly && !isTeamMember)
                    R.layout.item_project_folders_spacing
                else
                    R.layout.item_project_current_folder
            }
            else -> {
                R.layout.item_project_folder
            }
        }

    override val recycler: Recycler<*> get() = this

    /**
     * There is one header row, at view type -2, ahead of the folder rows.
     */
    override val headerCount = 1
    override val isHeaderShown = false

    override val isTopLevelScreen = false

    override val isPaginated = false

    /**
     * The span count is the full screen width divided by 180, with a minimum of 1. For example,
     * 1080 gives 6, and anything under 180 gives 0, which max raises to 1.
     */
    override val spanCount: Int get() = max(1, screenSizeFull.x / 180)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectFolder> {
        return if (viewType == -2) {
            if (folderId == 0L && !isRestricted && !isReadOnly && !isTeamMember)
                // At the root, for users allowed to manage folders, the header is only spacing
                // with no controls.
                object : HeaderViewHolder(v) { }
            else
                CurrentFolderViewHolder(v)
        } else {
            ViewHolder(v)
        }
    }

    /**
     * Because headerCount is 1, the middle term always holds, so this is true exactly when the
     * user is signed in. onResume reads it to decide whether to load cached folders.
     */
    override val isPro: Boolean get() = isSignedIn() && (!isEmpty() || headerCount > 0 || pendingRefreshKeys.contains(this@ProjectFolders.dataKey))

    /**
     * If toolbarActivity is not a Pager, selectedPage is null, which is not 0, so a non-empty list
     * counts as subscribed.
     */
    override val isSubscribed: Boolean get() = !isEmpty() && (toolbarActivity as? Pager)?.selectedPage != 0

    /**
     * Re-measures the list after it grows. The parent is notified only when emptiness flips, for
     * example when the first folder is added to an empty list.
     */
    override fun add(position: Int, item: ProjectFolder) {
        val wasEmpty = isEmpty()
        super.add(position, item)
        if (isAttached)
            recyclerView.requestLayout()
        if (isEmpty() != wasEmpty)
            Event("cmdProjectFoldersEmptyChanged", parentFragment?.hashCode() ?: 0).send()
    }

    /**
     * Unlike add and set, this stores the whole list in the cache under the current key after
     * inserting.
     */
    override fun insertItems(position: Int, items: Collection<ProjectFolder>) {
        super.insertItems(position, items)
        if (isAttached)
            recyclerView.requestLayout()
        cacheFolders(this@ProjectFolders.dataKey, this.items.toList())
    }

    override fun set(position: Int, item: ProjectFolder): ProjectFolder {
        val replaced = super.set(position, item)
        if (isAttached)
            recyclerView.requestLayout()
        return replaced
    }

    /**
     * Mirrors add: the list is re-measured, and the parent hears about the change only when
     * removing the last folder empties the list.
     */
    override fun remove(position: Int): ProjectFolder? {
        val wasEmpty = isEmpty()
        val removed = super.remove(position)
        if (isAttached)
            recyclerView.requestLayout()
        if (isEmpty() != wasEmpty)
            Event("cmdProjectFoldersEmptyChanged", parentFragment?.hashCode() ?: 0).send()
        return removed
    }

    /**
     * Reuses this fragment for another folder. Changing folderId changes dataKey, so
     * reloadAndNotify first shows whatever is cached for the new key, and a network refresh
     * follows.
     */
    fun showFolder(id: Long, name: String?) {
        folderId = id
        folderName = name
        reloadAndNotify()
        // Due until the refresh answers, as the row showing this list may make it anew before then.
        invalidateCache()
        onRefresh()
    }

    /**
     * Checks memory first, then preferences with "[]" as the default, and copies non-empty results
     * into memory. It returns an empty list, not null, when nothing is cached. A
     * CancellationException is rethrown so coroutine cancellation passes through, while any other
     * failure logs at priority 6, deletes the stored entry and yields an empty list.
     */
    override fun getItemsOrNull(): List<ProjectFolder> {
        val dataKey = this@ProjectFolders.dataKey
        return Cache.foldersByCompanyId[dataKey] ?: try {
            userPrefs.getObject<List<ProjectFolder>>(
                "prefsKeyProjectFoldersCacheFor_$dataKey${Cache.prefsKeySuffix()}", "[]"
            ).also {
                if (it.isNotEmpty())
                    Cache.foldersByCompanyId[dataKey] = it
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logWithPriority(6, t)
            // Drop the unreadable cache entry
            userPrefs.delete("prefsKeyProjectFoldersCacheFor_$dataKey${Cache.prefsKeySuffix()}")
            emptyList()
        }
    }

    /**
     * A null collection still goes to super but leaves the cache untouched.
     */
    override fun setItems(items: Collection<ProjectFolder>?) {
        super.setItems(items)
        if (items != null)
            cacheFolders(this@ProjectFolders.dataKey, items.toList())
    }

    /**
     * isPro is read before super.onResume runs. When it holds, a non-empty cache replaces the
     * items, and an empty one leaves the current items as they are.
     */
    override fun onResume() {
        val isPro = isPro
        super.onResume()

        if (isPro) {
            val cachedItems = getItemsOrNull()
            if (cachedItems.isNotEmpty())
                setItems(cachedItems)
        }
    }

    /**
     * The main progress indicator follows the refreshing state.
     */
    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        setMainProgressVisibility(if (refreshing) View.VISIBLE else View.GONE)
    }

    /**
     * Example URL: company 7 at the root fetches ".../7/designs-folders/root/children", and folder
     * 42 fetches ".../42/children". dataKey is captured first so the answer is filed under the
     * folder that was requested.
     */
    override fun refreshFromNetwork() {
        setMainProgressVisibility(View.VISIBLE)

        val dataKey = this@ProjectFolders.dataKey
        val url = "brand/companies/%1\$s/designs-folders/%2\$s/children"
            .format(companyId, if (folderId != 0L) folderId.toString() else "root")

        FirestarterK<List<ProjectFolder>>(
            lifecycleScope,
            url,
            env = AppConfig.apiUrl,
            method = MethodType.GET
        ) { result ->
            refreshFromNetworkResult(dataKey, result)
        }
    }

    /**
     * The progress indicator is hidden even if the view is gone. A result is always cached under
     * the requested key but shown only if that key is still current. A failure (status 300 or
     * more, or 200 with no body) reloads from cache only if the list is empty.
     */
    private suspend fun refreshFromNetworkResult(dataKey: String, result: FirestarterResult<List<ProjectFolder>>) {
        setMainProgressVisibility(View.GONE)

        if (!isAttached)
            return

        // A 204 (HTTP No Content) with no body counts as an empty folder, so the list is cleared
        // instead of being treated as an error.
        val items = result.result ?: if (result.status == 204) ArrayList<ProjectFolder>() else null

        if (items != null) {
            pendingRefreshKeys.remove(dataKey)
            log("company project folders: ${result.result}")
            updateDataAge(dataKey)
            cacheFolders(dataKey, items)
            if (dataKey == this@ProjectFolders.dataKey)
                setItems(items)
        } else if (result.status >= 300 || result.status == 200) {
            if (isEmpty())
                reloadAndNotify()
            // A null parent screen also shows the error.
            if (parentScreen?.isResumed != false)
                showNetworkError()
        }

        notifyDataSetChanged()
        if (items != null)
            // The parent is told that folders loaded only when a list was actually received.
            Event("cmdLoadedProjectFolders", parentFragment?.hashCode() ?: 0).send()
    }

    /**
     * Opens the clicked folder in this same fragment and announces the selection with the folder
     * as payload.
     */
    override fun onItemClick(v: View, position: Int) {
        val clickedFolder = items[position]
        showFolder(clickedFolder.folderId, clickedFolder.folderName)
        Event("cmdProjectFolderSelected", clickedFolder).send()
    }

    fun onItemMore(v: View, position: Int) = showOptions(v, position)

    /** Opens the parent folder: the screen holding this list pops its folder stack. */
    private fun navigateUp() = Event("cmdShowParentProjectFolder", parentFragment?.hashCode() ?: 0).send()

    /**
     * Both folder and position are captured when the menu opens; without an activity the menu is
     * not shown at all.
     */
    private fun showOptions(v: View, position: Int) {
        val folder = items[position]
        val activity = activity ?: return

        ActionPopupMenu(activity, v, Gravity.END).apply {
            setTitles(R.id.edit_name to R.string.edit_name, R.id.delete to R.string.remove)
            inflate(R.menu.project_folder)
            projects.button.edit.set(menu.findItem(R.id.edit_name))
            projects.button.delete.set(menu.findItem(R.id.delete))

            setOnMenuItemClickListener { item ->
                onFolderMenuItemClick(this@ProjectFolders, position, folder, item)
                true
            }

            show()
        }
    }

    /** Runs the folder menu's [item] on [folder], the folder at [position]. */
    private fun onFolderMenuItemClick(position: Int, folder: ProjectFolder, item: MenuItem) {
        when (item.itemId) {
            // After confirmation, the folder is deleted on the server. On a 2xx status it is
            // looked up again with indexOf, since rows may have moved while the request ran, and
            // removed only if this list still shows the same key.
            R.id.delete -> alertCompat(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                positiveButton(R.string.remove) {
                    showProgress(R.string.processing)
                    val dataKey = this@ProjectFolders.dataKey
                    FirestarterK<Any>(
                        Dorderio.appScope,
                        "brand/companies/%1\$s/designs-folders/%2\$s".format(companyId, folder.folderId.toString()),
                        env = AppConfig.apiUrl,
                        method = MethodType.DELETE
                    ) { response ->
                        hideProgress()
                        if (response.status in 200..299) {
                            if (dataKey == this@ProjectFolders.dataKey)
                                items.indexOf(folder).takeIf { it > -1 }?.let { remove(it) }
                            else
                                pendingRefreshKeys.add(dataKey)
                        } else
                            showNetworkError()
                    }
                }
                // Cancelling only closes the dialog.
                cancelButton { }
            }.showAlert()

            // The item index is converted with getViewPosition before the lookup; if the row is
            // not on screen, no edit starts.
            R.id.edit_name -> if (isAttached)
                (recyclerView.findViewHolderForAdapterPosition(getViewPosition(position)) as? ViewHolder)
                    ?.setEditing(true)
        }
    }

    /**
     * Moves item under newParent, or to the root when newParent is null, which is sent as JSON
     * null. Progress shows on the parent fragment when it is a Recycler, otherwise here. The row's
     * name field is locked until the answer arrives.
     */
    fun drop(item: ProjectFolder, newParent: ProjectFolder?, vh: ViewHolder?) {
        val refreshingRecycler = parentFragment as? Recycler<*> ?: this
        refreshingRecycler.setRefreshing(true)
        vh?.setNameFocusable(false)

        val parentId = newParent?.folderId ?: 0L
        val dataKey = this@ProjectFolders.dataKey
        // Must use the same format as dataKey, or the pending mark would never match the
        // destination list. Example: parentId 42 gives "Folder_K_7_42".
        val newParentKey = if (parentId != 0L)
            "Folder_${super.dataKey}_${companyId}_$parentId"
        else
            "${super.dataKey}_$companyId"

        val json = newJsonObject()
        if (parentId != 0L)
            json.put("folder", parentId)
        else
            json.put("folder", JSONObject.NULL)

        FirestarterK<Any>(
            Dorderio.appScope,
            "brand/companies/%1\$s/designs-folders/%2\$s".format(companyId, item.folderId.toString()),
            params = jsonBody(json),
            env = AppConfig.apiUrl,
            method = MethodType.PATCH
        ) { response ->
            refreshingRecycler.setRefreshing(false)
            vh?.setNameFocusable(true)
            if (response.status in 200..299) {
                // The destination is always marked pending so it reloads when shown. The moved
                // folder leaves this list only if it is still the one on screen.
                pendingRefreshKeys.add(newParentKey)
                if (dataKey == this@ProjectFolders.dataKey)
                    items.indexOf(item).takeIf { it > -1 }?.let { remove(it) }
                else
                    pendingRefreshKeys.add(dataKey)
            } else
                showNetworkError()
        }
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v), FolderDragListener.DropTarget {
        /**
         * editMode switches between the name text and the edit field; dragEnabled decides whether
         * this row accepts a drop with no parent.
         */
        var editMode = false
        var dragEnabled = false

        private val nameEditText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<EditTextWithOnBack>(R.id.etName) }
        private val nameTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        val moreButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.bMore) }

        init {
            projects.cell.button.options.set(moreButton)
            projects.cell.textField.name.set(nameEditText)

            // Leaving edit mode clears focus, and that runs the save in the focus listener below.
            nameEditText.onDone {
                hideKeyboard(nameEditText)
                setEditing(false)
            }

            nameEditText.setOnEditTextImeBackListener(object : EditTextWithOnBack.OnImeBackListener {
                override fun onImeBack(editText: EditTextWithOnBack, text: String) {
                    // This only clears focus, which triggers the save; editMode keeps its value.
                    editText.clearFocus()
                }
            })

            // Saves the new name once the field loses focus
            nameEditText.setOnFocusChangeListener { _, hasFocus ->
                val hashCode = this@ProjectFolders.hashCode()
                val name = nameEditText.textString()
                // Nothing is sent when the row has no position, or when the name is empty or
                // unchanged.
                if (!hasFocus) {
                    itemPosition?.let { position ->
                        val folder = items[position]
                        if (name != folder.folderName && name.isNotEmpty()) {
                            // The field stays locked until the request answers, so a second edit
                            // cannot start meanwhile.
                            setNameFocusable(false)
                            setRefreshing(true)
                            val dataKey = this@ProjectFolders.dataKey
                            val json = newJsonObject().put("name", name)
                            FirestarterK<Any>(
                                Dorderio.appScope,
                                "brand/companies/%1\$s/designs-folders/%2\$s".format(companyId, folder.folderId.toString()),
                                params = jsonBody(json),
                                env = AppConfig.apiUrl,
                                method = MethodType.PATCH
                            ) { response ->
                                setRefreshing(false)
                                setNameFocusable(true)
                                if (response.status in 200..299) {
                                    // The folder object is renamed in place even when another key
                                    // is now shown. When the same key is still shown, the row is
                                    // rebound through set and the list is cached again.
                                    folder.folderName = name
                                    if (dataKey == this@ProjectFolders.dataKey) {
                                        items.indexOf(folder).takeIf { it > -1 }?.let { set(it, folder) }
                                        cacheFolders(dataKey, items.toList())
                                    } else
                                        pendingRefreshKeys.add(dataKey)
                                    // This fragment's hash lets it skip its own event while other
                                    // instances reload.
                                    Event("cmdUpdateProjectFolders", hashCode).send()
                                } else
                                    showNetworkError()
                            }
                        }
                    }
                }
            }

            // In edit mode the more button acts as a done button.
            onClick(moreButton) { position ->
                if (editMode)
                    setEditing(false)
                else
                    showOptions(itemView, position)
            }
        }

        /** Makes [button] call [action] with the position of this row's folder. */
        private fun onClick(button: View, action: (Int) -> Unit) =
            button.setOnClickListener { itemPosition?.let(action) }

        /**
         * Appearance follows this holder's editMode and matches what setEditing applies.
         */
        override fun bind(position: Int, item: ProjectFolder) {
            nameTextView.text = item.folderName
            nameEditText.setText(item.folderName)

            nameTextView.visibility = if (editMode) View.GONE else View.VISIBLE
            nameEditText.visibility = if (!editMode) View.GONE else View.VISIBLE

            moreButton.setImageTint(if (editMode) accentColor() else moreButton.context.iconColor())

            moreButton.setIcon(if (editMode) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        /**
         * The folder shown in this row, reported as the parent when something is dropped here;
         * null when the row has no position.
         */
        override val parent: ProjectFolder? get() = itemPosition?.let { items[it] }

        override val acceptsNoParent: Boolean get() = dragEnabled

        override val dropScale get() = 1.2f

        override val highlightView: View? get() = null

        fun startEditing() {
            setEditing(true)
        }

        /**
         * The button's role is swapped between accept and options in projects.cell.button. Leaving
         * edit mode clears focus, which runs the save. The keyboard opens 100 ms after the field
         * is made visible.
         */
        fun setEditing(value: Boolean) {
            editMode = value
            (if (value) projects.cell.button.accept else projects.cell.button.options).set(moreButton)

            if (!editMode)
                nameEditText.clearFocus()

            nameEditText.visibility = if (editMode) View.VISIBLE else View.GONE
            nameTextView.visibility = if (!editMode) View.VISIBLE else View.GONE

            if (editMode)
                doDelayed(100L) {
                    activity?.showKeyboard(nameEditText)
                }

            moreButton.setImageTint(if (editMode) accentColor() else moreButton.context.iconColor())

            moreButton.setIcon(if (editMode) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        fun setNameFocusable(focusable: Boolean) {
            nameEditText.setEditable(focusable)
        }
    }

    /**
     * Handles folder commands. An update from another instance reloads from cache, reports an
     * emptiness change, and adds the payload folder at the top if it is missing. A show command
     * with a non-Long id opens the root. A drop runs only for a folder in this list while the view
     * is attached.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUpdateProjectFolders" -> {
                if (event.intValue == hashCode())
                    return

                val wasEmpty = isEmpty()
                reloadAndNotify()
                if (isEmpty() != wasEmpty)
                    Event("cmdProjectFoldersEmptyChanged", parentFragment?.hashCode() ?: 0).send()

                (event.payload as? ProjectFolder)?.let { folderAffected ->
                    if (items.none { it.folderId == folderAffected.folderId })
                        add(0, folderAffected)
                }
            }
            "cmdShowProjectFolders" -> {
                showFolder(event.id as? Long ?: 0L, event.text)
            }
            "cmdRefreshProjectFolders" -> {
                // The key is marked until a fetch answers: the list on screen fetches now, another on its next refresh.
                pendingRefreshKeys.add(this@ProjectFolders.dataKey)
                reload()
            }
            "cmdUpdateParentIdOfElement" -> {
                (event.payload as? ProjectFolder)?.takeIf {
                    it in items && isAttached
                }?.let { folderMoved ->
                    Analytics.track("Drop project folder")
                    val folderNewParent = event.secondaryPayload as? ProjectFolder
                    // The holder is null when the row is off screen, and drop() then skips locking
                    // the name field.
                    val vh = recyclerView.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(folderMoved))) as? ViewHolder
                    drop(folderMoved, folderNewParent, vh)
                }
            }
        }
    }
}
