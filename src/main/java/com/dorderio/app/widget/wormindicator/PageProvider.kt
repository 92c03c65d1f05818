package com.dorderio.app.widget.wormindicator

/**
 * A source of pages that a page indicator follows: how many pages there are, which one is shown,
 * and the listener that hears about scrolling.
 */
interface PageProvider {

    val count: Int

    val currentItem: Int

    fun setCurrentItem(position: Int, smoothScroll: Boolean)

    /**
     * Starts reporting scroll offsets to [onPageChangeListener].
     */
    fun addPageChangeListener(onPageChangeListener: PageListener)

    /**
     * Stops reporting to the listener added last.
     */
    fun removePageChangeListener()
}
