/*
 * Binds previews of automated collections in a list, giving each item its name, a preview image
 * and a click handler. Known collection keys load a bundled drawable. Other items load their thumb
 * URL through the host Recycler, and a failed load hands over to ReloadOnFailure, which retries
 * with a device-specific path. The Recycler is held weakly, so every load does nothing once it is
 * gone. Clicks log an analytics event and post a bus event that opens the collection.
 */
package com.dorderio.app.fragments.create

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import com.dorderio.app.MapHelper
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.replaceSegment
import com.dorderio.app.utilities.fitToSize
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.SimpleAdapter
import com.dorderio.core.util.setPlaceholder
import com.squareup.picasso.RequestCreator
import java.lang.ref.WeakReference

class AutomatedCollectionsAdapter(recycler: Recycler<*>) :
    SimpleAdapter<FormatSection>(R.layout.item_automated_collection_preview, object : DiffUtil.ItemCallback<FormatSection>() {
        override fun areItemsTheSame(oldItem: FormatSection, newItem: FormatSection) =
            oldItem == newItem

        override fun areContentsTheSame(oldItem: FormatSection, newItem: FormatSection): Boolean =
            oldItem.id == newItem.id
    }
) {
    // These are the stringIds of collections that have a bundled preview drawable in bindItem.
    companion object {
        const val SMALL_WELCOME_KIT = "small_welcome_kit"
        const val SOCIAL_MEDIA_SET = "social_media_set"
        const val EVENT_SET = "event_set"
        const val PHOTO_COLLAGE = "photo_collage"
        const val QUOTE_SET_SOCIAL_MEDIA = "quote_set_social_media"
    }

    // Held weakly so the adapter does not keep the host Recycler alive, which means getRecycler
    // may return null.
    private val hostRecyclerRef = WeakReference(recycler)

    private fun getRecycler() = hostRecyclerRef.get()

    // Retry callback for a failed thumb load, bound to the position and URL of the first attempt.
    class ReloadOnFailure(
        private val position: Int,
        private val viewHolder: SimpleAdapter<FormatSection>.SimpleViewHolder,
        private val item: FormatSection,
        private val adapter: AutomatedCollectionsAdapter,
        private val thumbPath: String?,
        private val view: ImageView
    ) : ((Recycler<*>, Boolean) -> Unit) {
        override fun invoke(recycler: Recycler<*>, invalidate: Boolean) {
            // Skips the retry if the holder has been rebound to another position since the load
            // started.
            if (position == viewHolder.bindingAdapterPosition) {
                val thumb = item.thumb?.let {
                    // With invalidate set, the thumb's segment becomes "/tab/" on tablets and
                    // "/mobile/" otherwise, including when no Recycler is found.
                    if (invalidate) it.replaceSegment(if (adapter.getRecycler()?.toolbarActivity?.isTablet == true) "/tab/" else "/mobile/") else it
                }

                // Only reload when the thumb differs from the one that was already requested
                if (thumb != thumbPath) {
                    adapter.getRecycler()?.loadImage(thumb, view, modification = ThumbnailApplier(view))
                }
            }
        }

        // Uses the image the view already shows as the placeholder, so the view keeps its picture
        // while the retry loads.
        class ThumbnailApplier(private val view: ImageView) : ((Recycler<*>, RequestCreator) -> Unit) {
            override fun invoke(recycler: Recycler<*>, rc: RequestCreator) {
                rc.setPlaceholder(view.drawable, false)
            }
        }
    }

    override fun bindItem(v: View, item: FormatSection, position: Int, viewHolder: SimpleViewHolder) {
        v.findViewById<TextView>(R.id.tvName).text = item.displayName

        // Drawable resource ids of the bundled previews
        val imageRes = when (item.stringId) {
            SMALL_WELCOME_KIT -> 2131233105
            SOCIAL_MEDIA_SET -> 2131233104
            EVENT_SET -> 2131233102
            PHOTO_COLLAGE -> 2131233101
            QUOTE_SET_SOCIAL_MEDIA -> 2131233103
            else -> null
        }

        val view = v.findViewById<ImageView>(R.id.ivTemplate)

        // Fits the loaded image to the view's width at a 360:232 ratio using integer math: a width
        // of 360 gives a height of 232, and a width of 100 gives 64.
        val onPostSuccess: Recycler<*>.(RequestCreator) -> Unit = {
            val viewWidth = view.layoutParams.width
            val size = Size(viewWidth.toFloat(), (viewWidth * 232 / 360).toFloat())

            it.fitToSize(size, this)
        }

        if (imageRes != null) {
            getRecycler()?.loadImage(imageRes, view, modification = onPostSuccess)
        } else {
            // The first attempt uses the "/thumb/" segment, and passing that URL as thumbPath lets
            // the retry skip loading the same URL again.
            val thumb = item.thumb?.replaceSegment("/thumb/")
            val reloadOnFailure = ReloadOnFailure(position, viewHolder, item, this@AutomatedCollectionsAdapter, thumb, view)
            // Only a failed load triggers the retry, and it always runs with invalidate set.
            getRecycler()?.loadImage(thumb, view, modification = onPostSuccess) { recycler, success ->
                if (!success) reloadOnFailure(recycler, true)
            }
        }

        view.setOnClickListener {
            onItemClick(item, it)
        }
    }

    fun onItemClick(item: FormatSection, view: View) {
        Analytics.logEvent("Automated collection click", MapHelper.createMap("item", item.stringId))
        // The collection's key, company and domain travel with the event (as item, id and label,
        // which the receiver reads) so it can open the collection directly.
        BusEvent("cmdOpenCollection", item.stringId, label = item.getDomain(), item = item.stringId, id = item.companyId).postDelayed()
    }
}
