/*
 * Base for tour banner pages. After the view is created, it restyles the page when the plan is
 * included. It also wires the action view to log a "Banner click" analytics event and then call
 * the subclass's onBannerAction. On screens wider than 500 it shows the curve slice image and
 * widens the main image's end margin. Subclasses supply the screen, layout and action.
 * tintBackground may be overridden but must call super.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.forEach
import androidx.core.view.isVisible
import com.dorderio.app.Screen
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isPlanIncluded
import com.dorderio.app.utilities.tintDrawableWithBackground
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.strokeColorOfFragment
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.fragment.TourFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.toDisplayText
import com.dorderio.core.util.toLowerCaseLocaleIndependent

@StabilityInferred(parameters = 0)
abstract class BannerTour : TourFragment() {

  /**
   * Both views are nullable, so every use below goes through a safe call.
   */
  val tagView: TextView? by FragmentLazyView<TextView?>(this, R.id.tvTag, true)
  val actionView: TextView? by FragmentLazyView<TextView?>(this, R.id.bAction, true)

  abstract fun onBannerAction()

  /**
   * Falls back to an empty name when screen is null; a non-null screen that is not a Screen would
   * throw on the cast.
   */
  override val name: String get() = screen?.let { (it as Screen).title } ?: ""

  override fun usesMarginInsets() = false

  override fun onViewCreated2(savedInstanceState: Bundle?) {
    super.onViewCreated2(savedInstanceState)

    val isIncluded = isPlanIncluded

    if (isIncluded) {
      tagView?.text = getStringRes(R.string.included_in_plan).toDisplayText()

      // Pages alternate their tint. Even pages use the accent color at alpha 51 of 255, about 20%,
      // and odd pages use the fully opaque stroke color; for example, page 0 gets accent and page
      // 1 gets stroke.
      if (page % 2 == 0)
        tintBackground(accentColorOfFragment, 51)
      else
        tintBackground(strokeColorOfFragment, 255)

      (view as? ViewGroup)?.forEach {
        // Only direct children of the root are visited, and text views with their own background
        // or that are buttons keep their colors.
        if (it.background == null && it is TextView && it !is Button)
          it.setTextColor(it.context.textColorPrimary)
      }
    }

    actionView?.setOnClickListener {
      // The logged item is the screen name lowercased with the tour_banner_ prefix removed, so a
      // name TOUR_BANNER_X becomes x; with no screen it is unknown.
      Analytics.logEvent(
        "Banner click",
        mapOf(
          "item" to (screen?.let { descriptor ->
            (descriptor as Screen).name.toLowerCaseLocaleIndependent().removePrefix("tour_banner_")
          } ?: "unknown")
        )
      )

      // The event is logged before the subclass action runs.
      onBannerAction()
    }

    if (screenSizeFull.x > 500) {
      (view?.findViewById<View>(R.id.ivCurveSlice) as? ImageView)?.run {
        // The curve slice is tinted only for included plans but is made visible either way.
        if (isIncluded)
          setImageTint(accentColorOfView)
        isVisible = true
      }

      view?.findViewById<View>(R.id.imageView)?.let {
        (it.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = 80.dpToPixels.toInt()
      }
    }
  }

  /**
   * Tints the root view's current background through tintDrawableWithBackground and does nothing
   * when the view or its background is null.
   */
  @CallSuper
  open fun tintBackground(
    @ColorInt baseBackgroundColor: Int,
    @androidx.annotation.IntRange(from = 0, to = 255) alpha: Int
  ) {
    view?.background?.let {
      tintDrawableWithBackground(
        it,
        baseBackgroundColor,
        0,
        activity,
        true,
        alpha
      )
    }
  }
}
