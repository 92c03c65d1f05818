/*
 * Drives the layers panel of a design editor page: one tab per layer type, multi-selection,
 * undo/redo buttons, and a find-and-replace over the text of the current page's elements. All talk
 * with the editor goes through BusEvent commands. requestLayers asks for the list, cmdShowLayers
 * stores it in elements, and search, replace and selection then work on that list, with matchIndex
 * marking the current hit. currentPage is 1-based. When a search runs past either end of the page,
 * a snackbar offers to reopen DesignEditorActivity on the next or previous page, wrapping around.
 * Events this fragment posts carry its own or its activity's hashCode in count, so its own handler
 * can skip them.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.Project
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.layers
import com.dorderio.app.utilities.toProject
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.fadeInFor
import com.dorderio.core.base.fadeOutHidden
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.info
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnScope
import com.dorderio.core.util.setOnDoneListener
import com.dorderio.core.util.setOnTextChangedListener
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.trimmedText
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.withIndex
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Its tabs come from rebuildPages in LayerType order, so a tab position doubles as a LayerType
 * ordinal throughout this class.
 */
class SimpleEditor : PagerScreenFragment(), Searchable {
    companion object {
        /**
         * Window in milliseconds during which a second requestThumbnail for the same id is
         * ignored; after it the flag clears on its own.
         */
        const val AUTO_HIDE_DELAY_MS = 5000L
    }

    override val screen = Screen.SIMPLE_EDITOR
    override fun getSearchDelay() = 200L

    private val titleView by FragmentLazyView<TextView>(this, R.id.tvTitle, true)
    private val buttonsLayout by FragmentLazyView<View>(this, R.id.llButtons, true)
    private val closeButton by FragmentLazyView<View>(this, R.id.bClose)
    /**
     * The views below are held in FragmentLazyView delegates and read with ?., so each listener
     * and visibility update is skipped when the view is absent.
     */
    val undoButton by FragmentLazyView<View>(this, R.id.bUndo, true)
    val redoButton by FragmentLazyView<View>(this, R.id.bRedo, true)
    val seeAllButton by FragmentLazyView<View>(this, R.id.bSeeAll, true)
    val selectAllButton by FragmentLazyView<TextView>(this, R.id.bSelectAll, true)

    // Search
    private val searchField by FragmentLazyView<TextView>(this, R.id.etSearch, true)
    private val previousButton by FragmentLazyView<View>(this, R.id.bPrevious, true)
    private val nextButton by FragmentLazyView<View>(this, R.id.bNext, true)
    val replaceButton by FragmentLazyView<View>(this, R.id.bReplace, true)
    val replaceAllButton by FragmentLazyView<View>(this, R.id.bReplaceAll, true)
    val selectAllResultsButton by FragmentLazyView<View>(this, R.id.bSelectAllResults, true)
    val replaceField by FragmentLazyView<EditText>(this, R.id.etReplace, true)
    val replaceIcon by FragmentLazyView<View>(this, R.id.ivReplace, true)

    /**
     * Read from the fragment arguments in onCreate and replaced only by a cmdUpdateProjectInEditor
     * event whose project equals this one.
     */
    private lateinit var project: Project
    /**
     * 1-based page number: it feeds the search hint and the wrap-around arithmetic, and page - 1
     * indexes project.pages.
     */
    private var currentPage = 1
    /**
     * Null until the first cmdShowLayers arrives; until then search, replace and select-all do
     * nothing.
     */
    private var elements: List<EditorElement>? = null
    private var queryText = ""

    override val query: String
        get() = queryText

    override fun setQuery(query: String) {
        queryText = query
    }

    override fun getIsFocusable(): Boolean = true

    /**
     * Set by cmdUpdateCurrentPage so that the next cmdShowLayers continues the search on the new
     * page in the last direction.
     */
    private var pageChanged = false
    /**
     * Set when a tab is selected while isUpdating is true, and read when cmdRequestLayers decides
     * whether to show all layers.
     */
    private var layersTabChanged = false
    /**
     * Guards requestLayers so that only one request is in flight; cmdShowLayers clears it.
     */
    private var isRequestingLayers = false
    /**
     * One-shot flag that makes the next selectedElements assignment skip its button relabeling,
     * used where the caller sets the label itself.
     */
    private var skipSelectionUpdate = false
    var selectedElements: List<EditorElement> = ArrayList()
        /**
         * The setter keeps the select-all label in step: it reads "deselect" only when the
         * selection equals the multi-selectable elements in the same order, and "select all" in
         * every other case.
         */
        private set(value) {
            field = value

            if (skipSelectionUpdate) {
                skipSelectionUpdate = false
                return
            }

            if (elements?.filter { it.allowMultiSelect() } == selectedElements)
                selectAllButton?.setText(R.string.action_deselect)
            else
                selectAllButton?.setText(R.string.select_all)
        }

    /**
     * Holds only group elements, keyed by id, so that forEachParent can walk from a child up
     * through its parentId chain.
     */
    var elementsById: MutableMap<String, EditorElement> = mutableMapOf()

    /**
     * Keyed by id.hashCode(); a true entry means a thumbnail request for that id is pending. get()
     * returns false for keys that were never set.
     */
    private var thumbnailRequested = SparseBooleanArray()
    /**
     * Direction of the last search step, so replace and page changes continue the same way.
     */
    private var searchReverse = false
    private var searchJob: Job? = null

    /**
     * Index into elements of the current search hit; -1 means no hit yet, so the next search
     * starts from the first (or last) element.
     */
    private var matchIndex = -1

    /**
     * With a non-empty query it shows the navigation and replace controls and jumps to the first
     * hit as a new query; an empty query hides them again.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        setQuery(query)

        if (query.isNotEmpty()) {
            previousButton?.fadeInFor(300)
            nextButton?.fadeInFor(300)
            replaceButton?.fadeInFor(300)
            replaceAllButton?.fadeInFor(300)
            selectAllResultsButton?.fadeInFor(300)
            replaceIcon?.fadeInFor(300)
            replaceField?.fadeInFor(300)

            searchForward(query, newQuery = true)
        } else {
            previousButton?.fadeOutHidden(300)
            nextButton?.fadeOutHidden(300)
            replaceButton?.fadeOutHidden(300, true)
            replaceAllButton?.fadeOutHidden(300, true)
            selectAllResultsButton?.fadeOutHidden(300, true)
            replaceIcon?.fadeOutHidden(300, true)
            replaceField?.fadeOutHidden(300, true)
        }

        return true
    }

    fun getCanAddPage(): Boolean = true

    val showTabs: Boolean get() = true

    val swipeEnabled: Boolean get() = false

    val showAppBarShadow: Boolean get() = false

    /**
     * One more than the base class allows.
     */
    override val maxPageCount: Int
        get() = super.maxPageCount + 1

    val actionsView: View? get() = buttonsLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the arguments hold no project, so the caller must always supply one.
        project = ensureArguments().toProject()!!
        currentPage = ensureArguments().getInt("argEditorCurrentPage", currentPage)

        // Writes the saved instance state back into the arguments, the counterpart of saveState in
        // onSaveInstanceState, so argShowUndo and argShowRedo survive recreation.
        arguments.restoreState(savedInstanceState)
    }

    override val layoutRes get() = R.layout.fragment_simple_editor

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Set before super.onViewCreated2 runs.
        tabLayout?.elevation = 0f

        super.onViewCreated2(savedInstanceState)

        // Hands each control to the matching slot in layers.
        layers.button.close.set(closeButton)
        layers.button.undo.set(undoButton)
        layers.button.redo.set(redoButton)
        layers.button.previous.set(previousButton)
        layers.button.next.set(nextButton)
        layers.button.replace.set(replaceButton)
        layers.button.replaceAll.set(replaceAllButton)
        layers.button.seeAll.set(seeAllButton)
        layers.button.selectAll.set(selectAllButton)
        layers.button.selectAllResults.set(selectAllResultsButton)
        layers.textField.search.set(searchField)
        layers.textField.replace.set(replaceField)

        // The hint shows the 1-based page number, e.g. "page 2" while currentPage is 2.
        searchField?.hint = getStringWithArgs(R.string.search_page_d, currentPage)
        searchField?.text = query

        closeButton?.setOnClickListener {
            scheduleTask("cmdHideLayers")
        }

        undoButton?.setOnClickListener {
            Analytics.logEvent("Editor button clicked", mapOf("button" to "Layers Undo"))
            scheduleTask("cmdUndo")
        }

        redoButton?.setOnClickListener {
            Analytics.logEvent("Editor button clicked", mapOf("button" to "Layers Redo"))
            scheduleTask("cmdRedo")
        }

        // INVISIBLE rather than GONE, so the buttons keep their space; the flags come from
        // arguments that cmdUpdateUndoRedo keeps current.
        undoButton?.visibility = if (arguments?.getBoolean("argShowUndo") == true) View.VISIBLE else View.INVISIBLE

        redoButton?.visibility = if (arguments?.getBoolean("argShowRedo") == true) View.VISIBLE else View.INVISIBLE

        seeAllButton?.setOnClickListener {
            Analytics.logEvent("Editor button clicked", mapOf("button" to "Layers See All"))
            requestLayers()
        }

        // Toggles the selection between all multi-selectable elements, the subset on the current
        // tab, and nothing, depending on the current tab and the current selection.
        selectAllButton?.setOnClickListener {
            val layerType = LayerType.values()[selectedPage]
            elements?.let { list ->
                val allElements = list.filter { it.allowMultiSelect() }
                val filteredElements = if (layerType == LayerType.ALL) {
                    allElements
                } else {
                    allElements.filter { layerType.elementTypes().contains(it.type) }
                }

                // The label is set explicitly in each branch below, so the setter must not
                // overwrite it.
                skipSelectionUpdate = true

                var newValue: List<EditorElement> = allElements

                // && binds tighter than ||, so this reads as (on a specific tab and the tab subset
                // is not the current selection) or (everything is already selected). Example: TEXT
                // tab, all = [a,b,c], filtered = [a], selection empty gives the narrowing branch,
                // and the selection becomes [a]. Pressing again with selection [a] == filtered
                // takes the else branch, which selects [a,b,c] and switches to the ALL tab.
                if (layerType != LayerType.ALL && filteredElements != selectedElements || allElements == selectedElements) {
                    selectAllButton?.setText(R.string.select_all)

                    // Narrow the selection down to the current tab if it isn't already, otherwise clear it
                    if (layerType != LayerType.ALL && allElements != selectedElements && if (selectedElements.isEmpty())
                            allElements != filteredElements
                        else
                            !filteredElements.containsAll(selectedElements)
                    ) {
                        Analytics.logEvent("Layers multi select", mapOf("via" to "select_all_" + layerType.toLowerCaseName()))

                        newValue = filteredElements
                    } else {
                        Analytics.logEvent("Layers multi select", mapOf("via" to "deselect_all"))

                        newValue = ArrayList()
                    }
                } else {
                    Analytics.logEvent("Layers multi select", mapOf("via" to "select_all"))

                    selectAllButton?.setText(R.string.action_deselect)

                    if (layerType != LayerType.ALL && allElements != filteredElements) {
                        select(LayerType.ALL.ordinal)
                    }
                }

                // Without this, selecting everything from a specific tab would leave the other
                // elements hidden on that tab.
                selectedElements = newValue

                // count = hashCode() lets this fragment's own cmdSelectElements handler ignore the
                // echo.
                BusEvent(
                    "cmdSelectElements", count = hashCode(), data = selectedElements, extra = elementsById, flag = true
                ).postDelayed()
            }
        }

        // Focusing the search field while on an unavailable tab moves to the last tab whose
        // LayerType is available.
        searchField?.setOnFocusChangeListener { _, focused ->
            if (focused && !LayerType.values()[selectedPage].isAvailable) {
                select(LayerType.values().last { it.isAvailable }.ordinal)
            }
        }

        searchField?.setOnTextChangedListener { s, _, _, _ ->
            matchIndex = -1

            if (hasActiveView) {
                val query = s.toString().trim()

                // Only the newest query may report "no results", so a pending check for an older
                // query is cancelled.
                searchJob?.cancel(CancellationException("new query"))

                searchJob = null

                if (query.isNotEmpty()) {
                    // onQueryTextSubmit below runs synchronously and sets matchIndex when it finds
                    // a hit. After 500 ms this job checks whether matchIndex is still -1 and, if
                    // so, logs new_query_no_results and shows the "no results" snackbar.
                    // searchForward stays silent for a new query precisely because this job
                    // reports that case.
                    searchJob = lifecycleScope.launch(backgroundDispatcher) {
                        delay(500L)

                        val action = "new_query" + if (matchIndex < 0) "_no_results" else ""
                        Analytics.logEvent("Layers search", mapOf("action" to action, "query_length" to query.length.toString()))

                        if (matchIndex < 0)
                            withContext(uiDispatcher) {
                                showSearchToolbarForPage(
                                    if (currentPage < project.pages.size) currentPage + 1 else 1,
                                    R.string.no_results
                                )
                            }

                        searchJob = null
                    }
                }

                onQueryTextSubmit(query)
            }
        }

        previousButton?.setOnClickListener {
            searchBackward()
        }

        nextButton?.setOnClickListener {
            searchForward()
        }

        replaceButton?.setOnClickListener {
            val query = this.query
            // The first occurrence in the current element is replaced, ignoring case. While the
            // element still contains the query, the hit stays on it, so the next press replaces
            // the next occurrence in the same element.
            if (query.isNotEmpty() && matchIndex > -1 && elements != null) {
                val replacement = replaceField?.trimmedText

                if (replacement?.isNotEmpty() == true) {
                    elements!![matchIndex].let { el ->
                        val newText = el.text?.replaceFirst(query, replacement, true)
                        // Email-only text elements are left unchanged when the result would not be
                        // a valid email; a toast is shown and the search moves past this element.
                        if (el.type == ElementType.text && el.isEmailOnly() && newText?.isValidEmail() != true) {
                            showToastResFromFragment(R.string.please_enter_a_valid_email_address)

                            if (searchReverse)
                                searchBackward(replacing = true)
                            else
                                searchForward(replacing = true)
                        } else {
                            el.text = newText

                            // Notifies the editor of the changed text; the element object in
                            // elements is changed in place as well.
                            BusEvent("cmdTextChanged", el.text, data = el).postDelayed()

                            if (el.text?.contains(query, true) != true) {
                                if (searchReverse)
                                    searchBackward(replacing = true)
                                else
                                    searchForward(replacing = true)
                            }
                        }
                    }
                } else activity?.showKeyboard(replaceField ?: return@setOnClickListener)
            }
        }

        replaceAllButton?.setOnClickListener {
            val query = this.query
            // Replaces every occurrence, ignoring case, in every element whose text contains the
            // query. Email-only elements whose result would be invalid are skipped, with a toast
            // for each such element.
            elements?.let { allElements ->
                if (query.isNotEmpty()) {
                    val replacement = replaceField?.trimmedText

                    Analytics.logEvent("Editor button clicked", mapOf("button" to "Layers Replace All"))

                    if (replacement?.isNotEmpty() == true) {
                        allElements.filter {
                            it.text?.contains(query, true) == true
                        }.forEach { el ->
                            val newText = el.text?.replace(query, replacement, true)
                            if (el.type == ElementType.text && el.isEmailOnly() && newText?.isValidEmail() != true) {
                                showToastResFromFragment(R.string.please_enter_a_valid_email_address)
                            } else {
                                el.text = newText
                                BusEvent("cmdTextChanged", el.text, data = el).postDelayed()
                            }
                        }

                        // Continues the search with replacing = true. If no hits remain, the
                        // wrap-around branch still shows the end-reached snackbar and leaves
                        // matchIndex at -1.
                        if (searchReverse)
                            searchBackward(replacing = true)
                        else
                            searchForward(replacing = true)
                    } else activity?.showKeyboard(replaceField ?: return@setOnClickListener)
                }
            }
        }

        // Pressing done on the replacement field replaces the current match
        replaceField?.setOnDoneListener {
            replaceButton?.callOnClick()
        }

        selectAllResultsButton?.setOnClickListener {
            // Runs only after a successful search step, i.e. when matchIndex holds a hit.
            if (query.isNotEmpty() && matchIndex > -1 && elements != null) {
                Analytics.logEvent("Editor button clicked", mapOf("button" to "Layers Select Search Results"))

                // Selects every element whose text contains the query, ignoring case; the setter
                // then updates the select-all label.
                elements?.filter {
                    it.text?.contains(query, true) == true
                }?.let { newValue ->
                    selectedElements = newValue
                    BusEvent(
                        "cmdSelectElements", count = hashCode(), data = selectedElements, extra = elementsById, flag = true
                    ).postDelayed()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Reset so that a recreated view does not inherit tab-change or skip state from the old
        // one.
        layersTabChanged = false
        skipSelectionUpdate = false
        super.onDestroyView()
    }

    override fun onPause() {
        // Passes the activity to Fonts.releaseFontThread before pausing.
        Fonts.releaseFontThread(requireActivity())
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // saveState is the counterpart of the restoreState call in onCreate.
        saveState(outState)
    }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdRequestThumbnail" -> {
                // Ignore requests posted by this screen's own activity
                if (event.count != activity?.hashCode()) {
                    // The !! assumes every cmdRequestThumbnail event carries an element id in
                    // text.
                    val id = event.text!!
                    requestThumbnail(id)
                }
            }
            "cmdRequestLayers" -> {
                if (event.count != activity?.hashCode()) {
                    // Shows all layers when the sender asks for it, or when the tab changed during
                    // an update while the see-all button is hidden (the plain layers view).
                    val showAll = event.flag == true || layersTabChanged && seeAllButton?.visibility == View.GONE

                    requestLayers(showAll)
                }
            }
            "cmdShowLayers" -> {
                // flag true means the list is only the layers in the current selection, so see-all
                // is offered and select-all is hidden.
                if (event.flag == true) {
                    titleView?.setText(R.string.layers_in_selection)
                    seeAllButton?.visibility = View.VISIBLE
                    selectAllButton?.visibility = View.GONE
                } else {
                    titleView?.setText(R.string.layers)
                    seeAllButton?.visibility = View.GONE
                    selectAllButton?.visibility = View.VISIBLE
                }

                // The new list invalidates the old index, so a search on a new page starts from
                // its first or last element in the same direction.
                matchIndex = -1

                // Unchecked cast: the sender must post a List<EditorElement> in data and a
                // MutableList<EditorElement> in extra.
                elements = event.data as List<EditorElement>

                // Existing map entries are kept, and a group arriving again replaces the old one
                // under the same id.
                elements!!.asSequence().filter { it.type == ElementType.group }.forEach {
                    elementsById[it.id] = it
                }

                selectedElements = event.extra as MutableList<EditorElement>

                val s = if (elements!!.isNotEmpty()) {
                    elements!!.joinToString { it.id }
                } else "none"

                info("Showing layers: $s")

                // Clears the requestLayers guard so that the next request can be sent.
                isRequestingLayers = false

                // After a page switch the search resumes on the new list; because matchIndex was
                // just reset, it starts from the first hit going forward or the last hit going
                // backward.
                if (pageChanged) {
                    pageChanged = false

                    if (searchReverse)
                        searchBackward()
                    else
                        searchForward()
                }
            }
            "cmdAddLayers" -> {
                // The safe cast leaves the selection unchanged when extra is not a list.
                val new = event.extra as? MutableList<EditorElement>
                if (new != null)
                    selectedElements = new
            }
            "cmdSelectElements" -> {
                // Skips the cmdSelectElements events this fragment posted with its own hashCode.
                if (event.count != hashCode()) {
                    selectedElements = event.data as MutableList<EditorElement>
                }
            }
            "cmdEditorElementsSelected" -> {
                selectedElements = event.data as MutableList<EditorElement>
            }
            "cmdUpdateUndoRedo" -> {
                val canUndo = event.data == true
                val canRedo = event.extra == true

                // Stored in the arguments so that onViewCreated2 can restore the button visibility
                // after the view is recreated.
                arguments?.putBoolean("argShowUndo", canUndo)
                arguments?.putBoolean("argShowRedo", canRedo)

                undoButton?.visibility = if (canUndo) View.VISIBLE else View.INVISIBLE
                redoButton?.visibility = if (canRedo) View.VISIBLE else View.INVISIBLE
            }
            "cmdReloadLayer" -> {
                // Skips reloads this fragment posted from resetElementThumbnail, so that a parent
                // reset does not trigger another walk.
                if (event.count != hashCode()) {
                    lifecycleScope.launch {
                        val id = event.text!!
                        val element = elements?.find { it.id == id }

                        // Clears the pending flag and the cached URLs, and deletes the thumbnail
                        // file off the main thread, so that a new thumbnail can be requested.
                        thumbnailRequested.put(id.hashCode(), false)
                        element?.url = null
                        element?.thumbUrl = null
                        withContext(ioDispatcher) {
                            element?.thumbFile?.delete()
                        }

                        // Unless flag is true, each ancestor group's thumbnail is reset too, since
                        // a child's change affects its parents.
                        if (event.flag != true && element != null)
                            element.forEachParent {
                                resetElementThumbnail(it)
                            }
                    }
                }
            }
            "cmdShowThumbnail" -> {
                val id = event.text!!
                // The thumbnail arrived, so a new request for this id is allowed before the 5 s
                // timeout.
                thumbnailRequested.put(id.hashCode(), false)
            }
            "cmdUpdateProjectInEditor" -> {
                val currentProject = event.project
                // Relies on Project.equals: an updated copy of the same project replaces the
                // stored instance, and any other project is ignored.
                if (currentProject == project) {
                    project = currentProject!!
                }
            }
            "cmdUpdateCurrentPage" -> {
                val currentProject = event.project
                if (currentProject == project) {
                    // event.count carries the new 1-based page here. The thumbnail cache is
                    // cleared and the layers list is requested again, with forceShowAll defaulting
                    // to true.
                    currentPage = event.count
                    pageChanged = true
                    EditorElement.deleteEditorThumbsCache()
                    requestLayers()
                }
            }
        }
    }

    /**
     * Clears one element's thumbnail state and file, then posts cmdReloadLayer with this
     * fragment's hashCode, so that its own handler ignores the event.
     */
    private fun resetElementThumbnail(element: EditorElement) {
        thumbnailRequested.put(element.id.hashCode(), false)
        element.url = null
        element.thumbUrl = null
        element.thumbFile.delete()

        runDelayed {
            BusEvent("cmdReloadLayer", element.id, hashCode()).postDelayed()
        }
    }

    /**
     * With more than one page it clears the selection and shows a snackbar whose action reopens
     * DesignEditorActivity on that page. With a single page it shows only the message.
     */
    private fun showSearchToolbarForPage(page: Int, @StringRes message: Int) {
        if (project.pages.size > 1) {
            searchField?.hideKeyboard()

            selectedElements = ArrayList()
            BusEvent(
                "cmdSelectElements", count = hashCode(), data = selectedElements, extra = elementsById, flag = false
            ).postDelayed()

            toolbarActivity?.showSnackbar(
                getStringRes(message),
                duration = Snackbar.LENGTH_LONG,
                backgroundColor = resolveColorOfFragment(R.color.gray_themed),
                actionText = getStringWithArgs(R.string.search_page_d, page),
                onView = {}
            ) {
                // Picks the target page's pageId from project.pages with the 1-based page, e.g.
                // page 2 → project.pages[1].
                val js = "AppBridge.editor.call('page', 'move_to', {'design_id': ${project.pages[page - 1].pageId}} )"

                Analytics.logEvent("Layers search", mapOf("action" to "page_navigation", "page" to page.toString()))

                activity?.intentFor<DesignEditorActivity>(
                    "argProject" to project.toJson(),
                    "argEditorCurrentPage" to page,
                    "argOnEditorLoadedJsStringToRun" to js
                )?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)?.let {
                    startActivity(it)
                }
            }
        } else toolbarActivity?.showSnackbarFromRes(message, color = resolveColorOfFragment(R.color.gray_themed))
    }

    override fun rebuildPages() {
        // One tab per LayerType in declaration order, so a tab position equals LayerType.ordinal,
        // which the select-all and focus handlers rely on.
        LayerType.values().forEach { layerType ->
            addPage(Screen.LAYERS, layerType.tabTitle, contentDescription = layerType.screen.key)
        }
    }

    override fun onPageSelected(position: Int) {
        // Logs only a real tab change, not a reselection of the current tab.
        if (position != selectedPage)
            Analytics.logEvent("Switched layers tab", mapOf("tab" to LayerType.values()[position].name.toLowerCaseLocale()))

        if (isUpdating)
            layersTabChanged = true

        super.onPageSelected(position)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        // Each page fragment gets a copy of this fragment's arguments (project, page, undo/redo
        // flags) before withIndex is applied.
        arguments?.let { pageFragment.ensureArguments().putAll(it) }
        pageFragment.withIndex(position)
    }

    /**
     * Posts cmdRequestLayers with the activity's hashCode, so the cmdRequestLayers handler here
     * skips it. Calls made while a request is pending are dropped.
     */
    fun requestLayers(forceShowAll: Boolean = true) {
        if (!isRequestingLayers)
            activity?.let {
                isRequestingLayers = true
                BusEvent("cmdRequestLayers", count = it.hashCode(), flag = forceShowAll).postDelayed()
            }
    }

    fun requestThumbnail(id: String) {
        // Throttles requests per id: the flag is set at once and cleared after AUTO_HIDE_DELAY_MS
        // or when cmdShowThumbnail arrives.
        if (!thumbnailRequested.get(id.hashCode())) {
            lifecycleScope.launchOnScope {
                thumbnailRequested.put(id.hashCode(), true)

                withContext(ioDispatcher) {
                    // The cached file is deleted off the main thread before the request goes out.
                    EditorElement.thumbFileFor(id).delete()
                }

                elements?.find { it.id == id }?.let {
                    it.thumbState = it.baseThumbState
                }

                activity?.let { a ->
                    BusEvent("cmdRequestThumbnail", id, a.hashCode()).postDelayed()
                }

                // Allow a new request for the same thumbnail once this one times out
                delay(AUTO_HIDE_DELAY_MS)

                thumbnailRequested.put(id.hashCode(), false)
            }
        }
    }

    /**
     * Moves to the next element after matchIndex whose text contains the query, ignoring case.
     * Past the last hit it wraps to the page's first hit and offers the next page.
     */
    fun searchForward(query: String = this.query, replacing: Boolean = false, newQuery: Boolean = false) {
        if (query.isEmpty())
            return

        searchReverse = false
        val elements = elements ?: return
        // With matchIndex -1 the search covers the whole list. Otherwise it covers the elements
        // after matchIndex, and at the last index there is nothing after it, so the result is -1.
        var indexOfElementWithQuery = if (matchIndex < 0) {
            val element = elements.firstOrNull { el -> el.matchesQuery(query) }
            elements.indexOf(element)
        } else if (matchIndex < elements.size - 1) {
            // indexOf maps the element found in the sublist back to its position in the full list.
            val element = elements.subList(matchIndex + 1, elements.size).firstOrNull { el -> el.matchesQuery(query) }
            elements.indexOf(element)
        } else -1

        if (indexOfElementWithQuery > -1) {
            matchIndex = indexOfElementWithQuery
            showSearchResult(query, replacing, newQuery)
        } else {
            // Wrap around to the first match on this page
            val element = elements.firstOrNull { el -> el.matchesQuery(query) }
            indexOfElementWithQuery = elements.indexOf(element)

            // Wraps after the last page, e.g. page 3 of 3 → page 1.
            val nextPage = if (currentPage < project.pages.size) currentPage + 1 else 1

            // With replacing = true this branch is taken even when no hit remains, so matchIndex
            // becomes -1 and showSearchResult posts nothing.
            if (indexOfElementWithQuery > -1 || replacing) {
                matchIndex = indexOfElementWithQuery

                @StringRes val toastMessage = R.string.end_reached
                showSearchToolbarForPage(nextPage, toastMessage)

                showSearchResult(query, replacing, newQuery, true)
            } else if (!newQuery) {
                Analytics.logEvent("Layers search", mapOf("action" to "next_no_results", "query_length" to query.length.toString()))

                showSearchToolbarForPage(nextPage, R.string.no_results)
            }
        }
    }

    /**
     * Mirror of searchForward: it looks before matchIndex for the closest earlier hit and wraps to
     * the page's last hit. Unlike searchForward, it always reports "no results" when the page has
     * none.
     */
    fun searchBackward(query: String = this.query, replacing: Boolean = false) {
        if (query.isEmpty())
            return

        searchReverse = true
        val elements = elements ?: return
        val indexOfElementWithQuery = if (matchIndex < 0) {
            val element = elements.findLast { el -> el.matchesQueryReverse(query) }
            elements.indexOf(element)
        } else if (matchIndex > 0) {
            val element = elements.subList(0, matchIndex).findLast { el -> el.matchesQueryReverse(query) }
            elements.indexOf(element)
        } else -1

        if (indexOfElementWithQuery > -1) {
            matchIndex = indexOfElementWithQuery
            showSearchResult(query, replacing)
        } else {
            // Wrap around to the last match on this page
            val element = elements.findLast { el -> el.matchesQueryReverse(query) }
            val indexOfElementWithQuery = elements.indexOf(element)

            // Wraps before the first page, e.g. page 1 of 3 → page 3.
            val previousPage = if (currentPage > 1) currentPage - 1 else project.pages.size

            if (indexOfElementWithQuery > -1 || replacing) {
                matchIndex = indexOfElementWithQuery

                @StringRes val toastMessage = R.string.start_reached
                showSearchToolbarForPage(previousPage, toastMessage)

                showSearchResult(query, replacing, noMoreResults = true)
            } else {
                Analytics.logEvent("Layers search", mapOf("action" to "previous_no_results", "query_length" to query.length.toString()))

                showSearchToolbarForPage(previousPage, R.string.no_results)
            }
        }
    }

    /**
     * Logs the kind of step taken and posts cmdFoundLayerMatch with matchIndex. Nothing is posted
     * when there is no hit, and nothing is logged for a new query, which the text listener logs
     * itself.
     */
    fun showSearchResult(query: String, replacing: Boolean, newQuery: Boolean = false, noMoreResults: Boolean = false) {
        if (matchIndex > -1) {
            if (!newQuery) {
                // Checked in order, so replace and edge-of-page combinations win over the plain
                // labels; e.g. replacing after wrapping backward gives
                // replace_previous_start_reached.
                val action = when {
                    replacing && noMoreResults && searchReverse -> "replace_previous_start_reached"
                    replacing && searchReverse -> "replace_previous"
                    replacing && noMoreResults -> "replace_next_end_reached"
                    replacing -> "replace_next"
                    noMoreResults && searchReverse -> "previous_start_reached"
                    searchReverse -> "previous"
                    noMoreResults -> "next_end_reached"
                    else -> "next"
                }

                Analytics.logEvent("Layers search", mapOf("action" to action, "query_length" to query.length.toString()))
            }

            BusEvent("cmdFoundLayerMatch", matchIndex).postDelayed()
        }
    }

    /**
     * Walks up the chain: it calls execute on the parent, then on that parent's parent. It stops
     * when a parentId is missing from elementsById, which holds only groups.
     */
    private fun EditorElement.forEachParent(execute: (EditorElement) -> Unit) {
        elementsById[parentId]?.let {
            execute(it)
            it.forEachParent(execute)
        }
    }

    /**
     * Case-insensitive substring test; an element without text never matches.
     */
    private fun EditorElement.matchesQuery(query: String) = if (text != null)
        text!!.contains(query, true)
    else
        false

    /**
     * Applies the same case-insensitive test as matchesQuery, used by the backward search.
     */
    private fun EditorElement.matchesQueryReverse(query: String) = if (text != null)
        text!!.contains(query, true)
    else
        false

}
