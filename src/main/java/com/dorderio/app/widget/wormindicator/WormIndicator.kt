/*
 * Shows one dot per ViewPager page and scales the dots as the pager scrolls. attachViewPager wraps
 * the pager in a ViewPagerProvider and registers a DataSetObserver on its adapter. Adapter
 * changes, attaching to a window and state restore all post updateIndicator. That update adds or
 * removes dots to match the page count, recolours and resizes them, and installs a new
 * DotPageListener. Scroll callbacks pass through ViewPagerListener into that listener, which grows
 * the current dot and the next one in step with the scroll offset. The observer is registered
 * while attached and unregistered on detach, and a flag keeps each call from running twice.
 */
package com.dorderio.app.widget.wormindicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.AppStyleables
import com.dorderio.app.utilities.isIndexValid
import com.dorderio.app.utilities.setViewSize
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.util.inflateView

class WormIndicator : FrameLayout {

    private val container = LinearLayout(context)
    private var pageProvider: PageProvider? = null

    /**
     * The adapter and observer are kept so the observer can be unregistered on detach or when
     * another pager is attached.
     */
    private var observedAdapter: PagerAdapter? = null
    private var adapterObserver: DataSetObserver? = null
    private var observerRegistered = false

    /**
     * Inner dot views, one per page, in the same order as the container's children, so index n in
     * both lists is page n.
     */
    private val dots = ArrayList<View>()

    private var dotColor: Int = Color.WHITE
    private var dotSize: Float = dpToPixels(DEFAULT_DOT_SIZE)
    /**
     * Half the dot size makes each dot a circle unless a corner radius attribute says otherwise.
     */
    private var cornerRadius: Float = dotSize / 2f
    private var scaleFactor: Float = DEFAULT_SCALE_FACTOR
    private var dotMargin: Float = dpToPixels(DEFAULT_MARGIN)

    private inner class DotPageListener : PageListener() {

        override fun getDotCount(): Int {
            return dots.size
        }

        override fun onPageScrolled(selectedPosition: Int, nextPosition: Int, positionOffset: Float) {

            val dot = dots[selectedPosition]
            // The current dot shrinks from dotSize times scaleFactor to dotSize as the offset goes
            // from 0 to 1; with size 16 and factor 2.5 it is 40 at offset 0 and 28 at 0.5.
            dot.setViewSize((dotSize + dotSize * (scaleFactor - 1) * (1 - positionOffset)).toInt())

            // The last page has no next dot; otherwise the next dot grows by the same share, so at
            // offset 0.5 both dots are 28.
            if (dots.isIndexValid(nextPosition)) {
                val nextDot = dots[nextPosition]
                nextDot.setViewSize((dotSize + dotSize * (scaleFactor - 1) * positionOffset).toInt())
            }

            invalidate()
        }

        override fun onPageSelected(position: Int) {
            val dot = dots[position]
            dot.setViewSize(dotSize.toInt())

            resetDotColor(position)
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, AppStyleables.Styleables.WormIndicator)

            dotColor = a.getColor(AppStyleables.Styleables.WormIndicator_wi_dotColor, dotColor)
            dotSize = a.getDimension(AppStyleables.Styleables.WormIndicator_wi_dotSize, dotSize)
            cornerRadius = a.getDimension(AppStyleables.Styleables.WormIndicator_wi_cornerRadius, cornerRadius)
            dotMargin = a.getDimension(AppStyleables.Styleables.WormIndicator_wi_margin, dotMargin)
            scaleFactor = a.getFloat(AppStyleables.Styleables.WormIndicator_wi_scaleFactor, DEFAULT_SCALE_FACTOR)

            a.recycle()
        }

        container.orientation = LinearLayout.HORIZONTAL
        addView(container, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    // Add one dot to the indicator
    private fun addDot() {

        val view = inflateView(R.layout.view_dot)
        val dot = view.findViewById<View>(R.id.dot)

        view.layoutDirection = View.LAYOUT_DIRECTION_LTR

        // The cast needs the dot's parent in view_dot to be a FrameLayout; any other parent throws
        // here.
        val params = dot.layoutParams as FrameLayout.LayoutParams
        params.height = dotSize.toInt()
        params.width = params.height
        params.setMargins(dotMargin.toInt(), 0, dotMargin.toInt(), 0)

        val drawable = GradientDrawable()
        drawable.cornerRadius = cornerRadius
        drawable.setColor(dotColor)

        dot.background = drawable
        dots.add(dot)

        container.addView(view)
    }

    private fun addDots(count: Int) {
        for (dot in 0 until count)
            addDot()
    }

    fun attachViewPager(viewPager: ViewPager) {

        // A pager without an adapter throws, since the page count comes from the adapter.
        val adapter = viewPager.adapter ?: throw IllegalStateException("No ViewPager to attach to")

        // Any observer on the previous adapter is removed before the new adapter and observer
        // replace it.
        setObserverRegistered(false)
        observedAdapter = adapter
        adapterObserver = object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()

                // The update is posted so the indicator changes after the adapter has finished
                // notifying.
                post {
                    updateIndicator()
                }
            }
        }
        setObserverRegistered(true)

        pageProvider = ViewPagerProvider(viewPager)

        updateIndicator()
    }

    private fun setObserverRegistered(register: Boolean) {
        val adapter = observedAdapter ?: return
        val observer = adapterObserver ?: return
        // When the adapter or observer is missing, or the state already matches, nothing is done,
        // so register and unregister are never repeated.
        if (register == observerRegistered) return
        if (register) adapter.registerDataSetObserver(observer) else adapter.unregisterDataSetObserver(observer)
        observerRegistered = register
    }

    protected fun createPageListener(): PageListener {
        return DotPageListener()
    }

    private fun resetDotColor(position: Int) {
        val dotView = dots[position]

        var gradientDrawable: GradientDrawable? = null

        val drawable = dotView.background

        gradientDrawable = drawable as? GradientDrawable

        gradientDrawable?.setColor(dotColor)

        dotView.background = gradientDrawable
        dotView.invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is registered again after a detach, and the dots are rebuilt in case pages
        // changed while detached.
        setObserverRegistered(true)
        post {
            updateIndicator()
        }
    }

    override fun onDetachedFromWindow() {
        // Unregistering on detach stops adapter changes from posting updates to an indicator that
        // is off screen.
        setObserverRegistered(false)
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // In right-to-left layouts the view is switched to left-to-right and turned 180 degrees,
        // so the dots appear mirrored; the next layout sees left-to-right and stops here.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            rotation = 180f

            requestLayout()
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        post { updateIndicator() }
    }

    private fun updateIndicator() {
        // Nothing happens until a pager is attached.
        if (pageProvider == null)
            return

        // All four steps run in one posted block, in this order: dot count first, so colours,
        // sizes and the listener apply to the final set of dots.
        post {
            updateDotCount()
            updateAllDotColors()
            updateDotSize()
            updatePageListener()
        }
    }

    private fun removeLastDot() {
        // The last container child and the last dot are removed together so the two lists keep the
        // same indices.
        container.removeViewAt(container.childCount - 1)
        dots.removeAt(dots.size - 1)
    }

    private fun removeDots(count: Int) {
        for (dots in 0 until count)
            removeLastDot()
    }

    /**
     * Returns a new provider for the pager without attaching it to this indicator.
     */
    fun wrapPager(viewPager: ViewPager): PageProvider {
        return ViewPagerProvider(viewPager)
    }

    private fun updateAllDotColors() {
        for (position in dots.indices) resetDotColor(position)
    }

    private fun updateDotCount() {
        pageProvider?.run {
            // With 5 dots and 3 pages, 2 dots are removed from the end; with 3 dots and 5 pages, 2
            // are added.
            if (dots.size < count)
                addDots(count - dots.size)
            else if (dots.size > count)
                removeDots(dots.size - count)
        }
    }

    private fun updateDotSize() {
        dots.forEach {
            it.setViewSize(dotSize.toInt())
        }
    }

    private fun updatePageListener() {
        pageProvider?.run {
            // With no pages the old listener is left in place.
            if (count <= 0) return

            // The previous listener is removed first so scroll callbacks don't reach more than one
            // listener.
            removePageChangeListener()

            val pageListener = createPageListener()
            addPageChangeListener(pageListener)
            // The new listener gets the current page with zero offset, as if the pager had just
            // settled there.
            pageListener.onPageOffset(currentItem, 0f)
        }
    }

    companion object {
        private const val DEFAULT_DOT_SIZE = 16f
        private const val DEFAULT_MARGIN = 8f
        private const val DEFAULT_SCALE_FACTOR = 2.5f
    }


    private class ViewPagerProvider(private val viewPager: ViewPager) : PageProvider {

        /**
         * Only the most recent wrapper is kept, and it is what removePageChangeListener takes off
         * the pager.
         */
        private var pageChangeListener: ViewPager.OnPageChangeListener? = null

        override fun setCurrentItem(position: Int, smoothScroll: Boolean) {
            viewPager.setCurrentItem(position, smoothScroll)
        }

        override val currentItem: Int
            get() = viewPager.currentItem

        override fun addPageChangeListener(onPageChangeListener: PageListener) {
            pageChangeListener = ViewPagerListener(onPageChangeListener)
            viewPager.addOnPageChangeListener(pageChangeListener!!)
        }

        override fun removePageChangeListener() {
            pageChangeListener?.let { viewPager.removeOnPageChangeListener(it) }
        }

        override val count: Int
            get() = viewPager.adapter?.count ?: 0

        private class ViewPagerListener(private val listener: PageListener) : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Only scroll offsets are forwarded; page selection and scroll state changes are
                // ignored.
                listener.onPageOffset(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }
}
