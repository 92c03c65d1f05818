/*
 * Interleaves cached in-house ads into a recycler list's items and draws and handles taps on them.
 * withAds runs when items are set or appended: it places ads at firstAdPosition and then every
 * adInterval items, and nextAd turns each cached ad into a list item through insertAd. adIndex is
 * shared state that cycles through Cache.ourAds across calls. AdViewHolder binds an ad item's
 * title, call-to-action text and image, and routes taps by ad id or app. When the Pro unlock event
 * arrives, ads are removed from the list.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.RecyclerScreenFragment
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.OurAd
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.applyDefaultFlags
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.into
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toDebugString
import com.dorderio.core.util.toPath
import com.dorderio.core.util.toUri
import com.dorderio.core.util.withPlaceholder
import java.util.concurrent.CancellationException
import org.json.JSONException

interface OurAdList<T: Any> : Recycler<T> {

    companion object {
        const val AD_VIEW_TYPE = 100

        /** Whether [screen] may show ads: only to users without a paid plan. */
        fun shouldShow(screen: RecyclerScreenFragment<*>): Boolean = !screen.isPro
    }

    /**
     * Cursor into Cache.ourAds; nextAd increments it before reading, so a value of -1 makes the
     * next ad index 0, and it wraps to 0 past the end.
     */
    var adIndex: Int

    val firstAdPosition: Int

    val adInterval: Int

    fun hasAds(): Boolean = true

    fun showAds(): Boolean = hasAds() && !isPro

    fun getAdFor(item: T): OurAd? = item.ad

    val T.ad: OurAd?

    val T.adPosition: Int

    /**
     * adPosition of -1 marks an ordinary item; any other value marks an ad item placed at that
     * position.
     */
    val T.isAd: Boolean get() = adPosition != -1

    /**
     * Treats the Int as an index into items, so it throws for an index outside the list.
     */
    val Int.isAd: Boolean get() = items[this].isAd

    val Int.isAdView: Boolean get() = this == AD_VIEW_TYPE

    fun insertAd(adPosition: Int, ad: OurAd): T

    fun getSpanSizes(): IntArray? = null

    @Throws(JSONException::class)
    fun onEventMainThread(event: BusEvent) {
        // Walks indices from last to first so each removal leaves the lower indices still pointing
        // at the same items. With Pro every ad item is removed; without it only ads whose id is
        // "upgrade" are removed.
        if (event.command == "cmdNotifyProUnlocked") {
            val pro = isPro
            // Without Pro only the upgrade ads go away
            (0 until items.size).reversed()
                .filter { index -> index.isAd && (pro || items[index].ad?.id == "upgrade") }
                .forEach { remove(it) }
            notifyDataSetChanged()
            return
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = AdViewHolder(this, v)

    /**
     * Uses the ad view type for ad rows and 0 for all others; createViewHolder builds an
     * AdViewHolder whichever type it gets.
     */
    override fun getItemViewType(position: Int): Int = if (position.isAd) AD_VIEW_TYPE else 0

    /**
     * Appending continues the spacing from the last ad already in items; setting starts over from
     * firstAdPosition.
     */
    val Collection<T>.withAdsAdd: Collection<T> get() = withAds(false)

    val Collection<T>?.withAdsSet: Collection<T>? get() = this?.withAds(true)

    fun Collection<T>.withAds(fromSetItems: Boolean): Collection<T> {
        // An empty batch, ads being turned off, or an inactive fragment returns the batch
        // unchanged.
        if (isEmpty() || !showAds() || isFragmentInactive)
            return this

        val result = try {
            val list = toMutableList()
            val lastAd = if (!fromSetItems) items.lastOrNull { it.adPosition > -1 } else null
            val interval = adInterval
            // With no interval, an ad is placed only when starting fresh, and only if
            // firstAdPosition fits within the batch; an append with an earlier ad and no interval
            // adds none.
            if (lastAd == null || interval > 0) {
                var position = firstAdPosition
                if (interval > 0) {
                    var offset = 0
                    if (lastAd != null) {
                        // Indices are global list positions, and offset converts them to indices
                        // in the new batch. Example: last ad at 5, interval 4, 12 existing items
                        // and 6 new ones give position 10, below offset 12, so index becomes 12.
                        // Ads go in at local 0, then at 17 (local 5); at 22 the loop stops because
                        // the bound is now 8 + 12 = 20.
                        offset = items.size
                        position = lastAd.adPosition + interval + 1
                    }
                    // A position before the new batch would give a negative local index, so it
                    // falls back to the start of the new batch.
                    var index = if (position - offset >= 0) position else offset
                    // The bound is re-read on each pass, so each inserted ad extends it by one,
                    // and an ad may be placed right after the last item.
                    while (index <= list.size + offset) {
                        // When no ads are cached, nothing is inserted, but index still advances.
                        nextAd(index)?.let { list.add(index - offset, it) }
                        index += interval + 1
                    }
                } else if (position <= list.size) {
                    nextAd(position)?.let { list.add(position, it) }
                }
            }
            Result.success(list)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }

        return result.getOrElse { e ->
            logException(Exception("Our ads failed (fromSetItems $fromSetItems) for ${toDebugString()}", e))
            this
        }
    }

    /**
     * Takes the next cached ad, cycling through them, and makes an item of it for [position].
     */
    private fun nextAd(position: Int): T? {
        val ads = Cache.ourAds
        if (ads.isNullOrEmpty())
            return null
        // Incremented before reading, so consecutive calls hand out consecutive cached ads.
        adIndex++
        if (adIndex >= ads.size)
            adIndex = 0
        return insertAd(position, ads[adIndex])
    }

    open class AdViewHolder<T: Any>(recycler: OurAdList<T>, v: View) : RecyclerItemHolder<T>(recycler, v) {

        /**
         * The ad bound most recently, read by the tap handler; it stays null until bind finds an
         * ad for the item.
         */
        var ad: OurAd? = null
            private set

        val bCta: TextView by bind(R.id.bCta)

        /** The ad's own view: the first child of the holder's container, or the holder's view itself. */
        val adView: View get() = (itemView as? android.view.ViewGroup)?.getChildAt(0) ?: itemView

        /** Names the list the ad was tapped in, for the upgrade reason. */
        private fun trackingId(): String = recycler?.javaClass?.simpleName ?: "list"
        private val tvTitle: TextView by bind(R.id.tvTitle)
        val tvIncluded: TextView? by bindOptional(R.id.tvIncluded)
        private val ivImage: ImageView by bind(R.id.ivImage)

        init {
            // Branch order matters. The fixed ad ids win first. A WE_BRAND app opens the Dorderio
            // upgrade path when offersBusinessUpgrade holds and otherwise shows the lead dialog.
            // Only then are other apps or URLs handled.
            bCta.setOnClickListener {
                val ad = this@AdViewHolder.ad ?: return@setOnClickListener
                val url = ad.url
                val app = ad.app
                when {
                    ad.id == "upgrade" -> recycler?.hostActivity.showUpgrade("Try for free via ad", false, true)
                    ad.id == "ai_write" -> BusEvent("cmdTryAiWrite", "list ad").send()
                    ad.id == "ai_image" -> BusEvent("cmdTryAiImage", "list ad").send()
                    ad.id == "ai_logo" -> BusEvent("cmdTryAiLogo", "list ad").send()
                    app == App.WE_BRAND && offersBusinessUpgrade -> recycler?.hostActivity?.openApp(
                        App.DORDERIO,
                        "${RedirectTarget.UPGRADE.toPath()}?reason=${ad.id}_ad_${trackingId()}&flow=business",
                        source = "${ad.id} ad"
                    )
                    app == App.WE_BRAND -> recycler?.toolbarActivity?.showDialogScreen(DialogScreen.SETUP_LEAD)
                    app != null || url != null -> recycler?.scope?.launchSafely {
                        // An installed app is opened instead of the URL. If the app is missing and
                        // there is no URL, the tap does nothing.
                        if (app != null && recycler?.hostActivity?.let { app.isInstalled(it) } == true) {
                            recycler?.hostActivity?.openApp(app)
                            return@launchSafely
                        }
                        if (url != null) {
                            Analytics.track("App ad click", mapOf("id" to (ad.id ?: ad.localizedName!!), "url" to url))
                            recycler?.hostActivity?.let { activity ->
                                val intent = Intent("android.intent.action.VIEW", url.toUri())
                                intent.applyDefaultFlags()
                                activity.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }

        override fun bind(position: Int, item: T) {
            @Suppress("UNCHECKED_CAST")
            val ad = (recycler as? OurAdList<T>)?.getAdFor(item) ?: return
            this.ad = ad
            val app = ad.app
            val ctaText = ad.localizedCta
            // Localized call-to-action text is shown as written. Otherwise the upper-case label
            // depends on whether the ad's app is installed, a check done in a coroutine.
            if (ctaText != null) {
                bCta.setAllCaps(false)
                bCta.text = ctaText
            } else {
                bCta.setAllCaps(true)
                if (app != null) {
                    recycler?.scope?.launchSafely {
                        // The holder may have been rebound to another row or the fragment stopped
                        // before the install check finishes, so stale results are dropped.
                        if (position != currentPosition || recycler?.isFragmentInactive != false)
                            return@launchSafely
                        bCta.setTextRes(
                            if (recycler?.hostActivity?.let { app.isInstalled(it) } == true) R.string.open
                            else R.string.get_the_app
                        )
                    }
                } else
                    bCta.setTextRes(R.string.get_the_app)
            }

            tvTitle.text = ad.localizedTitle

            // The Included label is shown only to Pro Plus users, for apps included in Pro other
            // than WE_BRAND or for the three AI ad ids. The two AI apps also need the pricing flag
            // ai_in_pro_plus in the config.
            tvIncluded?.visibility = if ((app != null && app.isIncludedInPro && app != App.WE_BRAND
                        || ad.id == "ai_write" || ad.id == "ai_image" || ad.id == "ai_logo")
                && (if (app == App.COMMUNICATOR_AI || app == App.IMAGE_AI)
                    Dorderio.config?.optJSONObject("pricing")?.optBoolean("ai_in_pro_plus") == true && isProPlus()
                else
                    isProPlus())
            ) View.VISIBLE else View.GONE

            // When the ad has a header image, loading waits for layout and is skipped if the
            // holder has moved to another row. If onLaidOut yields a value, bind returns here and
            // the fallback images below are not set.
            ad.header?.let { imageUrl ->
                recycler?.onLaidOut {
                    if (position == currentPosition)
                        recycler?.loadImage(imageUrl, ivImage, progress = null, modification = { _, creator -> creator.placeholder(2131232670) })
                }
            }?.let { return }

            // Without a header image, any pending image load is cancelled first, so a late result
            // cannot overwrite the local resource image.
            if (ad.id == "dorderio") {
                recycler?.cancelImageLoad(ivImage)
                ivImage.setImageRes(2131232671)
            } else {
                recycler?.cancelImageLoad(ivImage)
                ivImage.setImageRes(2131232670)
            }
        }
    }
}
