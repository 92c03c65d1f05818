/*
 * Lists the signed-in user's Facebook albums that have a cover photo, plus a tagged-photos entry
 * when the user_photos permission is granted, and opens the chosen one by posting a bus event.
 * Once layout is done, a Graph request for me/albums is sent asynchronously. Its callback refills
 * the albums list, which cachedItems exposes, then reloads and refreshes the view. setItems
 * filters by the search text before passing items to the base class. A cmdLoadFacebookAlbums event
 * starts the load again.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CoverItem
import com.dorderio.app.utilities.createLimitBundle
import com.dorderio.app.utilities.getCurrentTokenSafely
import com.dorderio.app.utilities.handleGraphError
import com.dorderio.app.utilities.hasAllPermissionsOf
import com.dorderio.app.utilities.mapGraphData
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.recycler.BoldSectionsDecoration
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.setupSearchField
import com.dorderio.core.util.textOf
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import java.util.concurrent.CancellationException
import app.ui.TextMatcher

class FacebookAlbumPicker : RecyclerScreenFragment<CoverItem>() {

    override val screen = Screen.FACEBOOK_ALBUM_PICKER

    override val isTopLevelScreen = false

    /**
     * Written only by the Graph callback, which clears it first so a repeat load replaces the
     * entries instead of appending to them.
     */
    private val albums: MutableList<CoverItem> = mutableListOf()

    private val searchField: TextView by FragmentLazyView(this, R.id.etSearch)

    override val cachedItems: List<CoverItem> get() = albums

    override val isEmptyStateVisible: Boolean get() = true

    /**
     * The SDK app id and client token are restored in the finally block, so the swap covers only
     * building the request and the executeAsync call, not the callback that runs later.
     * Cancellation is rethrown; any other failure is logged, and the list keeps its previous
     * contents.
     */
    override fun notifyLayoutDone() {
        try {
            val facebookAppId = getStringRes(R.string.facebook_oauth_app_id)
            val previousAppId = FacebookSdk.getApplicationId()
            val previousClientToken = FacebookSdk.getClientToken()

            // The request is created and sent under the OAuth app, the previous app is restored right after
            if (previousAppId != facebookAppId) {
                FacebookSdk.setApplicationId(facebookAppId)
                FacebookSdk.setClientToken(getStringRes(R.string.facebook_oauth_client_token))
            }

            try {
                val request = GraphRequest.newGraphPathRequest(getCurrentTokenSafely(), "me/albums") {
                    if (!it.handleGraphError(activity)) {
                        albums.clear()

                        // The cover of the tagged photos entry is a resource id written as text
                        if (hasAllPermissionsOf("user_photos"))
                            albums += CoverItem("me", getStringRes(R.string.drawer_tagged_in), "2131232832")

                        // Albums without cover_photo map to null and are dropped by
                        // filterNotNullTo, so only albums with a cover are added, after the tagged
                        // entry.
                        it.mapGraphData(mutableListOf<CoverItem?>()) {
                            if (it.has("cover_photo")) {
                                CoverItem(
                                    id = it.getString("id"),
                                    name = it.getString("name"),
                                    coverUrl = it.getJSONObject("cover_photo").getString("picture")
                                )
                            } else null
                        }.filterNotNullTo(albums)

                        // When exactly one entry results, for example only the tagged entry, it is
                        // opened right away instead of waiting for a tap.
                        if (albums.size == 1)
                            BusEvent("cmdLoadFacebookAlbum", albums.first()).post()
                    } else if (it.error?.errorRecoveryMessage != null) {
                        scheduleTask("cmdShowFacebookSignIn")
                    }

                    reload()
                    refreshView()
                }
                // The fields parameter asks only for each album's name and cover picture URL,
                // which is all the mapping above reads.
                request.parameters = createLimitBundle()
                request.parameters.putString("fields", "name,cover_photo{picture}")
                request.executeAsync()
            } finally {
                if (previousAppId != facebookAppId) {
                    FacebookSdk.setApplicationId(previousAppId)
                    FacebookSdk.setClientToken(previousClientToken)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // Indexes items, the filtered list on screen, so a position refers to the search result
        // and not to albums.
        BusEvent("cmdLoadFacebookAlbum", items[position]).post()
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<CoverItem>.BaseItemHolder = ViewHolder(v)

    override fun setItems(items: Collection<CoverItem>?) {
        launchInScope(lifecycleScope) {
            // With zero or one item, or a null collection, the search field is hidden, since there
            // is nothing to narrow down.
            searchField?.visibility = if ((items?.size ?: 0) <= 1) View.GONE else View.VISIBLE
        }

        val query = searchField?.textOf()
        // A null or empty query passes the items through unfiltered.
        val shownItems = if (!query.isNullOrEmpty()) items?.filter { TextMatcher.matchesQuery(it.name, query) } else items

        super.setItems(shownItems)
    }

    inner class ViewHolder(v: View) : RecyclerScreenFragment<CoverItem>.BaseItemHolder(v) {
        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }
        private val imageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }

        override fun bind(position: Int, item: CoverItem) {
            titleView.text = item.name

            // The id "me" marks the tagged entry, which has no cover URL, so a person placeholder
            // is loaded instead of a picture.
            if (item.id == "me") {
                imagePicker.button.facebookTagged.set(itemView)
                loadImage(null as String?, imageView, modification = { _, creator -> creator.setPlaceholder(R.drawable.ic_person_gray_24dp) })
            } else {
                imagePicker.button.facebookAlbum.set(itemView, item.name)
                loadImage(item.coverUrl, imageView)
            }
        }
    }

    override fun getLayoutResId(viewType: Int) = R.layout.item_facebook_album

    override val layoutRes get() = R.layout.fragment_facebook_album_picker

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        imagePicker.facebookSourceList.set(recyclerView)
        imagePicker.textField.searchFacebook.set(searchField)

        recyclerView.addItemDecoration(BoldSectionsDecoration(this, dividerSize = dpToPixelsInt(1)))

        setupSearchField(searchField)
        // Each edit calls reload; the query is read again inside setItems, so no filter state is
        // kept here.
        onTextChanged(searchField) { _: CharSequence, _: Int, _: Int, _: Int ->
            reload()
        }
    }

    /**
     * True only when a token is available and at least one item is shown.
     */
    override val isPro: Boolean get() = getCurrentTokenSafely() != null && items.isNotEmpty()

    fun onEventMainThread(event: BusEvent) {
        // Any other command is ignored.
        if (event.command == "cmdLoadFacebookAlbums")
            onRefresh()
    }
}
