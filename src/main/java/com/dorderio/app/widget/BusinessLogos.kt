/*
 * Shows a horizontally looping row of business logos that advances by itself, one item width every
 * SCROLL_DELAY_MS, while the fragment is resumed. onCreate creates the main-thread handler, and
 * onResume posts ScrollRunnable to it, so onCreate must run first. The runnable smooth-scrolls the
 * list and posts itself again. onPause removes it, and so does the user dragging the row. Each
 * list item is a pair of drawable ids that ViewHolder loads into two image views sized from
 * computeItemWidth.
 */
package com.dorderio.app.widget

import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bekawestberg.loopinglayout.library.LoopingLayoutManager
import com.bekawestberg.loopinglayout.library.LoopingSnapHelper
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.isDarkThemeOfFragment
import com.dorderio.core.base.setScrollable
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.applySpacing
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.logThrowable
import kotlinx.coroutines.CancellationException
import kotlin.LazyThreadSafetyMode

/**
 * Auto-scrolls a looping row of business logos
 */
class BusinessLogos : RecyclerScreenFragment<Pair<Int?, Int?>>() {
    override val screen = Screen.BUSINESS_LOGOS
    override val isPro = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainThreadHandler = Handler(Looper.getMainLooper())
    }

    private lateinit var mainThreadHandler: Handler

    /**
     * Dragging cancels the pending auto-scroll, and nothing here reposts it until the next
     * onResume.
     */
    class BusinessLogosScrollListener(recycler: BusinessLogos) : ScrollListener<BusinessLogos>(recycler) {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // If the user scrolls the images, stop the auto scroll
                recycler?.let {
                    it.mainThreadHandler.removeCallbacks(it.scrollRunnable)
                }
            }
        }
    }

    override fun onPause() {
        mainThreadHandler.removeCallbacks(scrollRunnable)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mainThreadHandler.postDelayed(scrollRunnable, SCROLL_DELAY_MS)
    }

    /**
     * Scrolls only while the fragment's view is at least partly on screen, as reported by
     * getLocalVisibleRect. If hasActiveView is false it removes itself and does not repost, which
     * ends the loop.
     */
    private inner class ScrollRunnable : Runnable {
        override fun run() {
            if (hasActiveView()) {
                (view?.parent as? View)?.getHitRect(hitRect)

                if (view?.getLocalVisibleRect(hitRect) == true) {
                    recyclerView.smoothScrollBy(computeItemWidth(), 0)
                }

                mainThreadHandler.postDelayed(this, SCROLL_DELAY_MS)
            } else {
                mainThreadHandler.removeCallbacks(this)
            }
        }
    }

    private val scrollRunnable = ScrollRunnable()
    private val hitRect = Rect()


    /**
     * Drops the span lookup and installs a new horizontal LoopingLayoutManager, but only while the
     * fragment is attached to an activity.
     */
    override fun clearCache() {
        spanSizeLookup = null
        this@BusinessLogos.activity?.let { layoutManager = LoopingLayoutManager(it, RecyclerView.HORIZONTAL) }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.applySpacing(16.dpToPixelsInt)
        recyclerView.setScrollable(canScrollHorizontally = true, canScrollVertically = false)
        // The snap helper makes both drags and smooth scrolls settle on item boundaries.
        LoopingSnapHelper().attachToRecyclerView(recyclerView)
    }

    override fun notifyLayoutDone() {}

    /**
     * Builds 25 items that cycle through business_1 to business_25 in pairs. For example, i=0
     * gives (1,2), i=12 gives (25,1) and i=13 gives (2,3). A drawable that cannot be found yields
     * whatever getResourceId returns for it.
     */
    override fun getItemsOrNull(): List<Pair<Int?, Int?>> {
        val range = 0 until 25

        return range.map { i ->
            val i1 = (i * 2) % 25 + 1
            val i2 = (i * 2 + 1) % 25 + 1

            Pair(getResourceId("business_$i1", "drawable"), getResourceId("business_$i2", "drawable"))
        }
    }

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun getLayoutResId(viewType: Int) = R.layout.item_business_logos

    /**
     * Splits the screen width into 7 columns on a landscape tablet, 3 on a portrait phone and 5
     * otherwise. For example, 1080 px / 3 = 360 px per item, and the auto-scroll steps by the same
     * width.
     */
    fun computeItemWidth() = screenSize.x / when {
        isTablet && isLandscape() -> 7
        !isTablet && !isLandscape() -> 3
        else -> 5
    }

    override val layoutRes: Int get() = R.layout.fragment_horizontal_static_list

    override val scrollListener: ScrollListener<*> get() = BusinessLogosScrollListener(this)

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val image1: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage1) }
        private val image2: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage2) }

        private fun setupImage(view: ImageView, fragment: BusinessLogos) {
            (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Takes the image's horizontal margins out of the item width, so the image plus
                // its margins fills exactly one column.
                width = fragment.computeItemWidth() - leftMargin - rightMargin

                if (fragment.isDarkThemeOfFragment)
                    // The matrix inverts R, G and B (each channel c becomes 255 − c) and keeps
                    // alpha, so dark logos show up on a dark theme.
                    view.colorFilter = ColorMatrixColorFilter(INVERT_COLOR_MATRIX)
            }
        }

        init {
            setupImage(image1, this@BusinessLogos)
            setupImage(image2, this@BusinessLogos)
        }

        override fun bind(position: Int, item: Pair<Int?, Int?>) {
            try {
                // The `!!` throws when an id is null. The catch below logs that error and leaves
                // the image unloaded, but it rethrows coroutine cancellation.
                image1.loadImage(item.first!!)
                image2.loadImage(item.second!!)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logThrowable(6, t)
            }
        }
    }

    companion object {
        const val SCROLL_DELAY_MS = 2000L

        private val INVERT_COLOR_MATRIX = floatArrayOf(
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        )
    }
}
