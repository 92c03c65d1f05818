/*
 * Shows a bottom-sheet list of the boards for one social target, loaded page by page from the
 * Pinterest v1 API and searchable by name. fetchItems builds the endpoint from the current query
 * and cursor, then stores each page in Cache.keyedSessions under dataKey. A response is shown only
 * if dataKey has not changed since the request started. The create button posts a new board, then
 * prepends it to every cached list of this target whose query it matches. Tapping a board posts a
 * cmdBoardSelected bus event and closes the sheet.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.PaginatedRecyclerDialogFragment
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.dorderio.app.utilities.mapJsonArray
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.test.boardPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.error
import com.dorderio.core.util.getJson
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.onDoneAction
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.setupClearButton
import com.dorderio.core.util.showToastFromFragment
import com.dorderio.core.util.showToastResOnView
import com.dorderio.core.util.textOf
import java.net.URLEncoder
import app.ui.TextMatcher
import okhttp3.FormBody
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class BoardPicker : PaginatedRecyclerDialogFragment<ScheduledPost.Board>() {

    override val name = "Board Picker"

    override val screenType = DialogScreenFragment.Type.SHEET

    /**
     * Set in onCreate from the "item" argument; every key, token and network used below comes from
     * it, so nothing may read it before onCreate runs.
     */
    private lateinit var target: SocialTarget

    private var query = ""

    /**
     * Prefix of every cache key for this target, for example "Board Picker_42" when target.id is
     * 42; the unfiltered list is stored under exactly this key.
     */
    private fun buildBaseKey() = "${name}_${target.id}"

    /**
     * Adds the search text when there is one, so "art" gives "Board Picker_42_art" and each query
     * keeps its own cached list apart from the unfiltered one.
     */
    override val dataKey: String
        get() = buildBaseKey() + (if (query.isNotEmpty()) "_$query" else "")

    override val isEmptyStateVisible: Boolean
        get() = true

    override val layoutRes: Int
        get() = R.layout.dialog_board_picker

    @Suppress("SpellCheckingInspection")
    fun accessTokenQuery() = "?access_token=${target.token}"

    override fun fetchItems(refresh: Boolean) {
        // Keeps the key that was current when the request started. The callback compares it with
        // this.dataKey, so a reply for an old query still fills its own cache entry but does not
        // replace what is on screen.
        val dataKey = dataKey
        var cursorAdditive = ""

        val paginationData = getRecyclerPaginationData()

        // The stored cursor is used only to load the next page; a refresh drops it and starts
        // again from the first page.
        paginationData.cursor?.let {
            if (!refresh)
                cursorAdditive += "&cursor=$it"
        }

        val endpoint =
            if (query.isNotEmpty())
                "me/search/boards/${accessTokenQuery()}$cursorAdditive&query=${URLEncoder.encode(query, "UTF-8")}"
            else
                "me/boards/${accessTokenQuery()}$cursorAdditive"

        FirestarterK<JSONObject>(
            lifecycleScope,
            endpoint = endpoint,
            params = null,
            env = "https://api.pinterest.com/v1/",
            method = MethodType.GET,
            doNotAppendCredentials = true,
            parseErrorResponse = false,
            ignore403 = false,
            doubleTimeouts = false,
            grabRedirectUrl = false
        ) {
            val result = it.result

            if (result?.has("data") == true) {
                val data = ArrayList<ScheduledPost.Board>()
                result.getJSONArray("data").mapJsonArray(data) { board ->
                    ScheduledPost.Board(board.getString("id"), board.getString("name"), target.id)
                }

                // A missing page object or cursor gives null, which marks the last page.
                paginationData.cursor = result.optJSONObject("page")?.optStringOrNull("cursor")

                paginationData.morePages = paginationData.cursor != null

                if (refresh) {
                    // A refresh replaces the whole cached list for the key.
                    updateDataAge(dataKey)
                    Cache.keyedSessions[dataKey] = data

                    if (dataKey == this.dataKey)
                        setItems(data)
                } else {
                    // A later page is appended to the cached list. If no list exists for the key,
                    // an error is reported and the page is not cached.
                    Cache.keyedSessions[dataKey]?.run {
                        addAll(data)
                    } ?: error(Exception("Broken pagination for key $dataKey, now is ${this.dataKey}"))

                    if (dataKey == this.dataKey)
                        addItems(data)
                }
            } else {
                when (it.status) {
                    // A 401 status leaves the sheet and asks the activity to sign in again, but
                    // only while the reply still matches the visible query.
                    401 -> {
                        if (dataKey == this.dataKey)
                            authenticate()
                    }

                    429 -> {
                        if (dataKey == this.dataKey)
                            this@BoardPicker.showToastFromFragment(getStringRes(R.string.terrible_failure) + "\n" + getStringRes(R.string.please_try_again_soon))
                    }
                    else -> {
                        if (dataKey == this.dataKey)
                            showGenericError()
                    }
                }
            }

            // Runs on success and on every failure branch, so the refresh indicator is always
            // cleared.
            finishRefresh()
        }
    }

    override fun onItemClick(v: View, position: Int) {
        BusEvent("cmdBoardSelected", items[position]).postDelayed()
        dismiss()
    }

    /**
     * Returns the cached list for the current key, or an empty list before the first load for that
     * key.
     */
    override fun getItemsOrNull() = Cache.keyedSessions[dataKey] ?: emptyList()

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<ScheduledPost.Board> =
            if (viewType == -1)
                super.createViewHolder(v, viewType)
            else
                ViewHolder(v)

    override fun setItems(items: Collection<ScheduledPost.Board>?) {
        super.setItems(items)

        lifecycleScope.launchSafely {
            searchFrame?.run {
                // Visibility depends on the unfiltered list, not the search results. The search
                // box therefore stays on screen when a query finds nothing and is hidden only when
                // the target has no boards.
                isVisible = Cache.keyedSessions[buildBaseKey()]?.isNotEmpty() == true
            }
        }
    }

    override fun getLayoutResId(viewType: Int) =
        if (viewType == -1)
            super.getLayoutResId(viewType)
        else R.layout.item_board

    private val createBoardButton: View? by FragmentLazyView<View>(this, R.id.bCreateBoard, true)

    private val searchFrame: View? by FragmentLazyView<View>(this, R.id.flSearch, true)

    private val searchField: TextView? by FragmentLazyView<TextView>(this, R.id.etSearch, true)

    private val nameField: TextView? by FragmentLazyView<TextView>(this, R.id.etName, true)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Registers these views with the boardPicker holders so they can be found from outside the
        // fragment.
        boardPicker.boardList.set(recyclerView)
        boardPicker.textField.search.set(searchField)
        boardPicker.textField.createNewBoard.set(nameField)
        boardPicker.button.confirm.set(createBoardButton)

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) // Don't open the keyboard immediately on showing the dialog

        searchField?.onTextChanged { text, _, _, _ ->
            text.toString().let {
                // Debounce: each keystroke schedules a check after 500 ms, and only the last one,
                // whose text still matches the field, changes the query and reloads.
                runDelayed(500L) {
                    // Only search if the text hasn't changed in the meantime
                    if (searchField?.textOf == it) {
                        query = it
                        refresh()
                    }
                }
            }
        }
        searchField?.setupClearButton()
        nameField?.onDoneAction {
            createBoardButton?.callOnClick()
        }

        createBoardButton?.setOnClickListener {
            // Does nothing if the name field is not in the layout.
            val text = nameField?.textOf ?: return@setOnClickListener
            if (text.isEmpty()) {
                nameField?.showToastResOnView(R.string.must_not_be_empty)
            } else if (isSubscribed()) {
                setRefreshing()
                val endpoint = "boards/${accessTokenQuery()}"
                val requestBody = FormBody.Builder()
                    .add("name", text)
                    .build()

                // Runs on the app-wide scope rather than the fragment's lifecycleScope used by
                // fetchItems.
                FirestarterK<JSONObject>(
                    Dorderio.appScope,
                    endpoint = endpoint,
                    params = requestBody,
                    env = "https://api.pinterest.com/v1/",
                    method = MethodType.POST,
                    doNotAppendCredentials = true,
                    parseErrorResponse = false,
                    ignore403 = false,
                    doubleTimeouts = false,
                    grabRedirectUrl = false
                ) {
                    val result = it.result

                    if (result?.has("data") == true) {
                        val data = result.getJSONObject("data")

                        // Clears the name only after the server confirms the new board, so a
                        // failed request keeps the typed text.
                        nameField?.setText(null as String?)

                        val newBoard = ScheduledPost.Board(data.getString("id"), data.getString("name"), target.id)

                        // Add the new board to every cached list of this target whose search query (if any) it matches
                        Cache.keyedSessions.forEach {
                            val key = it.key

                            val baseKey = buildBaseKey()
                            // Skips the cached lists of other targets and other screens; only the
                            // base key and keys that start with it plus "_" pass.
                            if (key != baseKey && !key.startsWith(baseKey + "_"))
                                return@forEach

                            // The third "_"-separated part is the query. "Board Picker_42_art"
                            // gives "art", while the base key has only two parts and gives null,
                            // so the unfiltered list always receives the new board.
                            val existingQuery = key.split('_').getOrNull(2)

                            if (existingQuery != null && !TextMatcher.matchesQuery(newBoard.name, existingQuery))
                                return@forEach

                            val board = it.value
                            // Inserts at the front of the cached list, which is the list that
                            // later calls to getItemsOrNull return.
                            board.add(0, newBoard)

                            if (key == dataKey)
                                // Updates the adapter as well when this is the list on screen.
                                add(0, newBoard)
                        }
                    } else {
                        when (it.status) {
                            401 -> {
                                authenticate()
                            }

                            429 -> {
                                this@BoardPicker.showToastFromFragment(getStringRes(R.string.terrible_failure) + "\n" + getStringRes(R.string.please_try_again_soon))
                            }
                            else -> {
                                showGenericError()
                            }
                        }
                    }

                    finishRefresh()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the argument is missing or cannot be parsed, a placeholder target with empty fields
        // is used.
        target = arguments?.getJson<SocialTarget>("item")
                ?: SocialTarget(App.THIS, "", "", null, "")
    }

    /**
     * Dismisses only when the host activity implements SocialNetworkAuthenticator; otherwise it
     * returns null and the sheet stays open.
     */
    fun authenticate() = (activity as? SocialNetworkAuthenticator)?.let {
        it.authenticate(target.network)
        dismiss()
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        /**
         * The row view is looked up once, on the first bind, and then reused.
         */
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }

        override fun bind(position: Int, item: ScheduledPost.Board) {
            nameView.text = item.name
        }
    }
}
