/*
 * An abstract fragment that fills placeholder view groups with brand kit assets, one group per
 * key, and lets the user set or replace them. When the view is created it fetches the brand kit
 * content if none is cached. It then shows only the enabled placeholders, wires their clicks and
 * binds each loaded asset through the subclass's bindValue. updateOrAdd and addNewAndUpdateOrAdd
 * save an asset by adding new content, or by patching the entry already stored for that key, then
 * rebind the view and log analytics. The optional progress overlay doubles as a busy flag: while
 * it is visible, clicks and saves are ignored.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.brandKitContent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.readString
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.writeString
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.checkConnection
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchIo
import com.dorderio.core.util.logError
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.toast
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null enabledKeys shows every placeholder; each pair in keys maps a placeholder key to the id
 * of its view group.
 */
abstract class PlaceholderAssetSetup<T : LibraryAsset>(private val enabledKeys: List<String>? = null, vararg keys: Pair<String, Int>) : BaseFragment() {
    companion object {
        const val EDITED_KEY = "EDITED_KEY"
    }

    /**
     * With duplicate keys, mapOf keeps the last id given.
     */
    val viewIds = mapOf(*keys)
    val brandKitContext = BrandKitContext.current()
    /**
     * Key of the placeholder last clicked; it survives recreation through EDITED_KEY.
     */
    var editedKey = ""

    val repository = Dorderio.sharedRepository

    /**
     * When the layout has no overlay, the busy checks on progressView are always false, so nothing
     * blocks repeated requests.
     */
    val progressView by FragmentLazyView<View?>(this, R.id.flProgress, optional = true)

    val progressBar by FragmentLazyView<ProgressBar?>(this, R.id.progressBarUpload, optional = true)

    abstract fun ViewGroup.bindValue(key: String, value: T?)

    abstract fun ViewGroup.showValue(key: String, currentValue: T?)

    abstract fun T.getAssetKey(): String

    /**
     * Hides disabled groups and requests assets only for the enabled keys; requireView needs the
     * fragment's view to exist already.
     */
    private fun setupPlaceholders() {
        val keys = mutableMapOf<String, Int>()

        for ((key, id) in viewIds) {
            val showView = enabledKeys == null || enabledKeys.contains(key)

            requireView().findViewById<ViewGroup>(id).run {
                isVisible = showView

                if (showView) {
                    setOnClickListener {
                        onPlaceholderClicked(key, it)
                    }

                    keys[key] = id
                }
            }
        }

        BrandKitContent.loadAssetsByKeys<LibraryAsset>(keys.keys, brandKitContext, this) {
            onContentsLoaded(it)
        }
    }

    /**
     * A key absent from contents binds null, and a null map clears every placeholder before the
     * error is shown.
     */
    private fun onContentsLoaded(contents: Map<String, LibraryAsset?>?) {
        for ((key, id) in viewIds) {
            (view?.findViewById<View>(id) as? ViewGroup)?.apply {
                applyToView(key, contents?.get(key) as T?)
            }
        }

        if (contents == null)
            showError()
    }

    /**
     * Ignores clicks while busy, then reloads only the clicked key's asset.
     */
    private fun onPlaceholderClicked(key: String, view: View) {
        if (progressView?.isVisible == true)
            return

        editedKey = key

        progressView?.applyVisibility(0)

        BrandKitContent.loadAssetsByKeys<LibraryAsset>(listOf(key), brandKitContext, this) {
            onAssetChosen(view, key, it?.get(key) as T?)
        }
    }

    /**
     * showValue receives what applyToView returns, so it gets null when binding failed.
     */
    private fun onAssetChosen(view: View, key: String, asset: T?) {
        progressView?.applyVisibility(View.GONE)

        (view as ViewGroup).showValue(key, view.applyToView(key, asset))
    }

    /**
     * Null when the key is unknown, the view is gone or the id is not a ViewGroup.
     */
    private fun findGroup(key: String) = viewIds[key]?.let { view?.findViewById<View>(it) as? ViewGroup }

    // An asset of an unexpected type is logged and the placeholder is cleared instead
    private fun ViewGroup.applyToView(key: String, value: T?): T? =
        try {
            bindValue(key, value)
            // The bound value is returned so callers can treat non-null as success and null as
            // failure.
            value
        } catch (e: ClassCastException) {
            logError(e)
            bindValue(key, null)
            null
        }

    fun updatePlaceholder(key: String, value: T?): T? = findGroup(key)?.applyToView(key, value)

    /**
     * When canRetry is true the second line asks to try again soon; otherwise it asks to check the
     * connection.
     */
    private fun showConnectionError(canRetry: Boolean) =
        toast(stringOf(R.string.could_not_access_your_brand_kit) + "\n" + stringOf(if (canRetry) R.string.please_try_again_soon else R.string.please_check_your_connection))

    //region Update/add

    fun T.updateOrAdd(placeholderKey: String) {
        if (progressView?.isVisible == true)
            return

        progressView?.applyVisibility(0)

        // saveAsset searches the cached content list for an entry with this key, so the list is
        // fetched first if it is missing.
        if (this@PlaceholderAssetSetup.brandKitContext.brandKitContent == null) {
            lifecycleScope.launchIo {
                val response = withContext(networkDispatcher()) { repository.fetchBrandKitContent(this@PlaceholderAssetSetup.brandKitContext) }

                if (response.isSuccess)
                    saveAsset(placeholderKey, this@updateOrAdd)
                else {
                    progressView?.applyVisibility(View.GONE)
                    showError()
                }
            }
        } else {
            saveAsset(placeholderKey, this)
        }
    }

    private fun saveAsset(key: String, asset: T) {
        // Only the first entry whose type2 equals the placeholder key is updated; without one, new
        // content is added.
        val existingContent = brandKitContext.brandKitContent?.firstOrNull { it.type2 == key }

        if (existingContent == null)
            addContent(
                BrandKitContent().apply {
                    assetType = BrandKitAssetType.fromString(asset.type)
                    type2 = key
                    this.asset = asset
                }
            )
        else
            updateContent(existingContent, asset)
    }

    private fun addContent(toAdd: BrandKitContent) {
        FirestarterK<JSONObject>(lifecycleScope,
            BrandKitAssetType.CONTENT.endpoint(brandKitContext.apiScope()),
            toAdd.toJson().toJsonBody(),
            ServerConfig.apiUrl()
        ) {
            progressView?.applyVisibility(View.GONE)

            val json = it.result
            if (json != null) {
                val added = BrandKitContent(json)

                // When the response carries no asset, the locally chosen one is kept.
                if (added.asset == null)
                    added.asset = toAdd.asset

                // Record the added content type in the stored key details, if any are stored
                if (userPrefs.contains("prefsKeyDetails")) {
                    // The stored value is parsed as a JSON array and one object holding the type
                    // is appended, e.g. [{"type":"a"}] with type2 "b" becomes
                    // [{"type":"a"},{"type":"b"}].
                    val existingJson = JSONArray(userPrefs.readString("prefsKeyDetails"))
                    val prefsKeyDetailsJson = newJsonObject()

                    prefsKeyDetailsJson.put("type", added.type2)

                    val updatedJson = existingJson.put(prefsKeyDetailsJson).toString()

                    userPrefs.writeString("prefsKeyDetails", updatedJson)
                }

                // Only when the reloaded asset binds is the content put at the front of the cached
                // list and logged; otherwise the list stays unchanged and an error shows.
                added.loadAsset<LibraryAsset>(brandKitContext, this@PlaceholderAssetSetup) { loadedAsset ->
                    val view = findGroup(added.type2)

                    if (view?.applyToView(added.type2, loadedAsset as T?) == null)
                        showError()
                    else {
                        brandKitContext.brandKitContent?.add(0, added)

                        analytics(toAdd)
                    }
                }
            } else
                showError()
        }
    }

    /**
     * Works on a copy so that existing is changed only after the server accepts the patch.
     */
    private fun updateContent(existing: BrandKitContent, asset: T) {
        val updated = existing.copy().apply {
            this.asset = null
            libraryResourceId = asset.assetId
            assetType = BrandKitAssetType.fromString(asset.type)
        }
        // The entry is addressed by appending the existing content's assetId to the content
        // endpoint.
        val url = "${BrandKitAssetType.CONTENT.endpoint(brandKitContext.apiScope())}/${existing.assetId}"

        FirestarterK<JSONObject>(lifecycleScope, url, updated.toJson().toJsonBody(), ServerConfig.apiUrl(), method = MethodType.PATCH) {
            progressView?.applyVisibility(View.GONE)

            if (it.result != null) {
                // The stored asset becomes null if the placeholder is missing or binding fails.
                existing.asset = findGroup(updated.type2)?.applyToView(updated.type2, asset)
                existing.libraryResourceId = updated.libraryResourceId
                existing.assetType = updated.assetType

                analytics(existing)
            } else
                showError()
        }
    }

    /**
     * The event is named after the content's type2, and its value is the asset key, or "invalid"
     * when the asset is not a LibraryAsset; the Cache is invalidated afterwards.
     */
    private fun analytics(content: BrandKitContent) {
        Analytics.logEvent(content.type2, "value" to ((content.asset as? LibraryAsset)?.let { (it as T).getAssetKey() } ?: "invalid"))
        Cache.invalidate()
    }

    /**
     * Creates the asset at the endpoint for its own type, then places the returned asset through
     * updateOrAdd.
     */
    fun addNewAndUpdateOrAdd(asset: T, placeholderKey: String): Unit = with(asset) {
        if (progressView?.isVisible == true)
            return

        progressView?.applyVisibility(0)

        // An unrecognised type string yields null and ends in an error, with no request sent.
        val type = BrandKitAssetType.fromString(type)

        if (type != null) {
            val url = type.endpoint(this@PlaceholderAssetSetup.brandKitContext.apiScope())
            justCreated = true

            FirestarterK<JSONObject>(lifecycleScope, url, toJson().toJsonBody(), ServerConfig.apiUrl()) {
                // The overlay must be hidden here, because updateOrAdd returns at once while it is
                // visible.
                progressView?.applyVisibility(View.GONE)

                val json = it.result
                // Only a response that has an "id" counts as created; if the parsed object is not
                // a T, the cast gives null.
                val addedAsset: T? =
                    if (json != null && json.has("id")) type.fromJson(json, true) as? T
                    else null

                if (addedAsset != null) {
                    addedAsset.updateOrAdd(placeholderKey)
                } else {
                    showError()
                }
            }
        } else {
            progressView?.applyVisibility(View.GONE)
            showError()
        }
    }
    //endregion

    fun showError() {
        // The Boolean that checkConnection passes picks which message the toast shows.
        checkConnection { showConnectionError(it) }
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved key takes precedence; with no saved state the current value is kept.
        editedKey = savedInstanceState?.getString(EDITED_KEY) ?: editedKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(EDITED_KEY, editedKey)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        lifecycleScope.launchIo {
            // With content cached, placeholders are set up at once; otherwise the content is
            // fetched behind the progress indicator first.
            if (brandKitContext.brandKitContent != null) {
                setupPlaceholders()
            } else {
                setProgressVisibility(0)

                withContext(ioDispatcher) { repository.fetchBrandKitContent(brandKitContext) }

                setProgressVisibility(View.GONE)

                // Runs whatever the fetch result, so a failure surfaces through the asset-loading
                // callback.
                setupPlaceholders()
            }
        }
    }

    //endregion
}
