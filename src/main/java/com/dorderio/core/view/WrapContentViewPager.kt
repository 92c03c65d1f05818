/*
 * Makes the pager's height follow the page at currentPage: onMeasure gets that page from the
 * adapter, measures its View or Fragment view with unbounded height, and passes that height on as
 * an exact spec. Both constructors add a listener that records the selected position and requests
 * layout, so the next measure pass sizes the pager to the new page.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

/**
 * A view pager that does not claim more vertical space than the page that is currently selected.
 */
class WrapContentViewPager : ViewPager {

  constructor(context: Context) : super(context) {
    addOnPageChangeListener(RelayoutOnPageChange())
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    addOnPageChangeListener(RelayoutOnPageChange())
  }

  var onMeasuredListener: (() -> Unit)? = null

  private var currentPage: Int = 0

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var heightMeasureSpec = heightMeasureSpec

    (adapter?.count ?: 0).takeIf { it > 0 }?.let {
      // The parent's height spec is used unchanged in three cases: an empty adapter, an item that
      // is neither a View nor a Fragment with a view, or any failure. Failures are logged, and
      // cancellation is rethrown.
      try {
        adapter!!.instantiateItem(this, currentPage).let { item ->
          item as? View ?: (item as? Fragment)?.view
        }?.let { view ->
          view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))

          // A page measuring 480 px gives an EXACTLY 480 spec, while a height of zero keeps the
          // parent's spec.
          view.measuredHeight
            .takeIf { it > 0 }
            ?.let { heightMeasureSpec = MeasureSpec.makeMeasureSpec(it, MeasureSpec.EXACTLY) }
        }
      } catch (t: Throwable) {
        if (t is CancellationException)
          throw t
        logThrowable(6, t)
      }
    }

    if (MeasureSpec.getSize(heightMeasureSpec) > 0)
      onMeasuredListener?.invoke()

    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  inner class RelayoutOnPageChange : OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
      currentPage = position

      // Without this call, the pager keeps the previous page's height until some other layout pass
      // happens.
      requestLayout()
    }
  }
}
