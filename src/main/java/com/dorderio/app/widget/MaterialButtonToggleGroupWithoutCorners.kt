/*
 * Restores each MaterialButton's own corner sizes after every measure pass and every child
 * removal, using sizes recorded when the button was added. The cornerSizes map is filled in
 * addView and pruned in onViewRemoved, and it is the only state these paths share. Added buttons
 * are recolored from the original to the current accent before they reach the parent class.
 */
package com.dorderio.app.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.alpha
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.originalAccentColor
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.view.Button
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.shape.CornerSize

/**
 * Keeps track of the initial corner sizes of the child [MaterialButton]s via [addView] and restores them
 * in [onMeasure] and [onViewRemoved].
 *
 * Text colors and icon tints of added buttons that match the original accent color are switched to the current one.
 */
class MaterialButtonToggleGroupWithoutCorners : MaterialButtonToggleGroup {

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /** Keyed by the button itself, so entries stay with their buttons when children move. */
  private val cornerSizes = HashMap<View, CornerSizes>()

  /**
   * Replaces only the four corner sizes of each visible button's shape model and keeps its other
   * properties. GONE children and buttons with no recorded sizes are left as they are.
   */
  private fun updateChildShapes() {
    for (i in 0 until childCount) {
      val child = getChildAt(i)

      if (child.visibility == View.GONE) {
        continue
      }

      if (child is MaterialButton) {
        val sizes = cornerSizes[child] ?: continue
        child.shapeAppearanceModel = child.shapeAppearanceModel
          .toBuilder()
          .setTopLeftCornerSize(sizes.topLeft)
          .setTopRightCornerSize(sizes.topRight)
          .setBottomRightCornerSize(sizes.bottomRight)
          .setBottomLeftCornerSize(sizes.bottomLeft)
          .build()
      }
    }
  }

  override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
    (child as? MaterialButton)?.let {
      // The snapshot is taken before super.addView, so it holds the corners the button came with
      // rather than any the group sets later.
      it.shapeAppearanceModel?.let { shape -> cornerSizes.put(it, CornerSizes(shape.topLeftCornerSize, shape.topRightCornerSize, shape.bottomRightCornerSize, shape.bottomLeftCornerSize)) }
    }

    if (!isInEditMode) accentColor(child?.context).let { accentColor ->
      val originalAccentColor = originalAccentColor(child?.context)
      if (accentColor != originalAccentColor) (child as? MaterialButton)?.let {
        it.textColors.let { csl ->
          val defaultColor = csl.defaultColor

          // Only a text color list whose checked-enabled color matches the original accent is
          // rebuilt. That color becomes the current accent with the old alpha, so alpha 0x80 stays
          // 0x80. The other three colors are copied and paired in order with
          // Button.CHECKABLE_STATE_LIST.
          if (csl.getColorForState(Button.CHECKABLE_CHECKED_ENABLED_STATE_SET, defaultColor).isSameRgb(originalAccentColor))
            it.setTextColor(ColorStateList(Button.CHECKABLE_STATE_LIST, intArrayOf(accentColor.colorWithAlpha(csl.getColorForState(Button.CHECKABLE_CHECKED_ENABLED_STATE_SET, defaultColor).alpha), csl.getColorForState(Button.CHECKABLE_ENABLED_STATE_SET, defaultColor), csl.getColorForState(android.widget.Button.ENABLED_STATE_SET, defaultColor), defaultColor)))
        }

        it.iconTint.let { icsl ->
          val defaultColor = icsl.defaultColor

          // The icon tint is cut down to two entries: the checked color becomes the current accent
          // with the old alpha, and the old default goes with the empty state set, which matches
          // any state.
          if (icsl.getColorForState(Button.CHECKED_STATE_SET, defaultColor).isSameRgb(originalAccentColor))
            it.iconTint = ColorStateList(STATE_SETS, intArrayOf(accentColor.colorWithAlpha(icsl.getColorForState(Button.CHECKED_STATE_SET, defaultColor).alpha), defaultColor))
        }
      }
    }

    super.addView(child, index, params)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Runs after the parent's measure so the recorded corners are the last shapes written.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    updateChildShapes()
  }

  override fun onViewRemoved(child: View) {
    super.onViewRemoved(child)

    // The child is already out of the list here, so its entry is found by the view, not its index.
    cornerSizes.remove(child)

    updateChildShapes()
  }

  class CornerSizes(val topLeft: CornerSize,
                    val topRight: CornerSize,
                    val bottomRight: CornerSize,
                    val bottomLeft: CornerSize)

  companion object {
    private val EMPTY_STATE_SET = IntArray(0)
    val STATE_SETS = arrayOf(Button.CHECKED_STATE_SET, EMPTY_STATE_SET)
  }

}
