/*
 * Builds a RangeBar whose connecting line, pin and thumb colors are switched to the current accent
 * when they are set in XML to the original accent. Each constructor runs this check once the
 * parent constructor has finished.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.graphics.alpha
import com.dorderio.app.AppStyleables
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.originalAccentColor
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.isSameRgb

@Suppress("JoinDeclarationAndAssignment")
class RangeBar : com.appyvet.materialrangebar.RangeBar {

  constructor(context: Context) : super(context) {
    applyThemeColors(context, null)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    applyThemeColors(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    applyThemeColors(context, attrs)
  }

  fun applyThemeColors(
    ctx: Context,
    attrs: AttributeSet?
  ) {
    val originalAccentColor = originalAccentColor(ctx)
    val accentColor = accentColor(ctx)

    // Nothing changes without XML attributes or when the two accents are equal. The styled array
    // is obtained and recycled only inside this branch.
    if (attrs != null && accentColor != originalAccentColor) {
      val array = ctx.obtainStyledAttributes(attrs, AppStyleables.Styleables.RangeBar)

      if (array.hasValue(1)) {
        val connectingLineColor = array.getColor(1, 0)

        if (connectingLineColor.isSameRgb(originalAccentColor))
          // Keeps the XML alpha: a color set to the original accent at alpha 0x80 becomes the
          // current accent at alpha 0x80, and other colors are left alone.
          setConnectingLineColor(accentColor.colorWithAlpha(connectingLineColor.alpha))
      }

      if (array.hasValue(7)) {
        val pinColor = array.getColor(7, 0)

        if (pinColor.isSameRgb(originalAccentColor))
          setPinColor(accentColor.colorWithAlpha(pinColor.alpha))
      }

      if (array.hasValue(21)) {
        val thumbColor = array.getColor(21, 0)

        if (thumbColor.isSameRgb(originalAccentColor))
          setThumbColor(accentColor.colorWithAlpha(thumbColor.alpha))
      }

      array.recycle()
    }
  }

}
