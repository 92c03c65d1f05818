// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation, not served here): a bottom bar of equal-width tabs, each an icon over a title, that reports tab clicks and can hide below the screen edge.
package com.aurelhubert.ahbottomnavigation

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

open class AHBottomNavigation : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun interface OnTabSelectedListener {
        /** Returns whether the tab becomes the selected one. */
        fun onTabSelected(position: Int, wasSelected: Boolean): Boolean
    }

    private val items = mutableListOf<AHBottomNavigationItem>()

    /** The row of tab views; always the first child. */
    private val itemContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        this@AHBottomNavigation.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private var tabSelectedListener: OnTabSelectedListener? = null
    private var floatingActionButton: FloatingActionButton? = null

    private var accentColor = themeColor(android.R.attr.colorAccent, Color.BLACK)
    private var inactiveColor = Color.GRAY
    private var defaultBackgroundColor = Color.WHITE

    /** Extra space kept under the tabs for a translucent system navigation bar. */
    private var navigationBarHeight = 0
    private var translucentNavigationEnabled = false
    private var behaviorTranslationEnabled = true

    var currentItem = 0
        private set

    var isHidden = false
        private set

    val itemsCount: Int get() = items.size

    fun addItem(item: AHBottomNavigationItem) {
        items += item
        createItems()
    }

    fun addItems(items: List<AHBottomNavigationItem>) {
        this.items += items
        createItems()
    }

    fun removeAllItems() {
        items.clear()
        createItems()
    }

    fun getItem(position: Int): AHBottomNavigationItem = items[position]

    fun getViewAtPosition(position: Int): View? = itemContainer.getChildAt(position)

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        tabSelectedListener = listener
    }

    fun setAccentColor(color: Int) {
        accentColor = color
        createItems()
    }

    fun setInactiveColor(color: Int) {
        inactiveColor = color
        createItems()
    }

    fun setDefaultBackgroundColor(color: Int) {
        defaultBackgroundColor = color
        createItems()
    }

    fun setCurrentItem(position: Int) = setCurrentItem(position, true)

    /** With [useCallback] the listener decides whether the tab is selected; without it the tab is selected directly. */
    fun setCurrentItem(position: Int, useCallback: Boolean) {
        if (position !in items.indices)
            return
        val selected = !useCallback || tabSelectedListener?.onTabSelected(position, position == currentItem) != false
        if (selected && position != currentItem) {
            currentItem = position
            updateItemColors()
        }
    }

    /** Rebuilds the tab views from the items. */
    open fun refresh() {
        createItems()
    }

    protected fun createItems() {
        itemContainer.removeAllViews()
        setBackgroundColor(defaultBackgroundColor)
        itemContainer.setPadding(0, 0, 0, if (translucentNavigationEnabled) navigationBarHeight else 0)

        val iconSize = dp(24f).toInt()
        items.forEachIndexed { index, item ->
            val tab = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                contentDescription = item.getTitle(context)
                setOnClickListener { setCurrentItem(index, true) }
            }
            tab.addView(ImageView(context).apply { setImageDrawable(item.getDrawable(context)) }, LinearLayout.LayoutParams(iconSize, iconSize))
            tab.addView(TextView(context).apply {
                text = item.getTitle(context)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                gravity = Gravity.CENTER
                maxLines = 1
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            itemContainer.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        // The selection survives a rebuild; it only falls back to the first tab when its tab is gone.
        if (items.isNotEmpty() && currentItem !in items.indices)
            currentItem = 0
        updateItemColors()
        layOutItems()
    }

    /**
     * Tabs added once the bar has its size (also from within its own layout, as from onSizeChanged, where a new
     * layout request waits for the next pass) are measured and laid out at once, in the room the row had.
     */
    private fun layOutItems() {
        if (width == 0 || height == 0)
            return
        val row = itemContainer.layoutParams as LayoutParams
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        itemContainer.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0, row.width),
            getChildMeasureSpec(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), 0, row.height))
        itemContainer.layout(paddingLeft, paddingTop, paddingLeft + itemContainer.measuredWidth, paddingTop + itemContainer.measuredHeight)
    }

    private fun updateItemColors() {
        for (index in 0 until minOf(itemContainer.childCount, items.size)) {
            val tab = itemContainer.getChildAt(index) as LinearLayout
            val color = if (index == currentItem) items[index].getColor(context, accentColor) else inactiveColor
            (tab.getChildAt(0) as ImageView).setColorFilter(color, PorterDuff.Mode.SRC_IN)
            (tab.getChildAt(1) as TextView).setTextColor(color)
            tab.isSelected = index == currentItem
        }
    }

    fun isTranslucentNavigationEnabled(): Boolean = translucentNavigationEnabled

    fun setTranslucentNavigationEnabled(enabled: Boolean) {
        translucentNavigationEnabled = enabled
    }

    fun isBehaviorTranslationEnabled(): Boolean = behaviorTranslationEnabled

    /** Inside a CoordinatorLayout, lets the bar hide and show with the content's vertical scrolling. */
    fun setBehaviorTranslationEnabled(enabled: Boolean) {
        behaviorTranslationEnabled = enabled
        (layoutParams as? CoordinatorLayout.LayoutParams)?.let { params ->
            if (enabled && params.behavior !is AHBottomNavigationBehavior<*>)
                params.behavior = AHBottomNavigationBehavior<AHBottomNavigation>()
            else if (!enabled && params.behavior is AHBottomNavigationBehavior<*>)
                params.behavior = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setBehaviorTranslationEnabled(behaviorTranslationEnabled)
    }

    /** The button moves up and down with the bar. */
    open fun manageFloatingActionButtonBehavior(fab: FloatingActionButton?) {
        floatingActionButton = fab
    }

    fun hideBottomNavigation(withAnimation: Boolean = true) {
        isHidden = true
        translateTo(height.toFloat(), withAnimation)
    }

    fun restoreBottomNavigation(withAnimation: Boolean = true) {
        isHidden = false
        translateTo(0f, withAnimation)
    }

    private fun translateTo(translation: Float, withAnimation: Boolean) {
        for (view in listOfNotNull(this, floatingActionButton)) {
            view.animate().cancel()
            if (withAnimation)
                view.animate().translationY(translation).setDuration(AHBottomNavigationBehavior.ANIMATION_DURATION).start()
            else
                view.translationY = translation
        }
    }

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun themeColor(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true) && value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
            value.data
        else
            fallback
    }
}
