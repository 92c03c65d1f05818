package com.dorderio.app.fragments.create

import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.model.LayoutFormat
import com.dorderio.businesscards.R
import com.dorderio.core.base.Pager
import com.dorderio.core.util.centerHorizontal
import com.dorderio.core.util.centerVertical
import com.dorderio.core.util.setDrawable
import com.dorderio.core.util.startAlignId

/**
 * Applies the custom background, colors, icon and texts to the views of a format tab and then
 * passes [view] on to [callback].
 *
 * @param callback <Pager, View?>: Called at the end with this fragment and [view]
 * @param view <View?>: The view handed to [callback]
 */
internal suspend fun Formats.customizeTabContinuation(
  customBackground: StateListDrawable?,
  rlBackground: View,
  customNameTextColor: ColorStateList?,
  tvName: TextView,
  tvCampaign: TextView?,
  format: LayoutFormat,
  customIconBackground: StateListDrawable?,
  ivIcon: ImageView,
  iconId: Int,
  customIconTint: ColorStateList?,
  shortName: String?,
  tvTitle: TextView,
  campaignName: String?,
  displayedTitle: String,
  callback: (Pager, View?) -> Unit,
  view: View?
) {
  customBackground?.let {
    rlBackground.background = it
  }

  customNameTextColor?.let(tvName::setTextColor)

  tvCampaign?.apply {
    tabLayout?.tabTextColors?.let { setTextColor(it) }
    text = format.formatSection?.displayName
  }

  customIconBackground?.let {
    ivIcon.background = it
  }

  // Icon sources are tried in order: drawable resource, then initial in the name view, then the
  // person icon for personal formats.
  if (iconId != 0) {
    ivIcon.setDrawable(iconId)
    // The tint is applied only after the drawable is set, so it tints the new image.
    customIconTint ?.let(ivIcon::setImageTintList)
  } else if (shortName != null) {
    tvName.text = shortName
  } else if (format.isPersonal) {
    ivIcon.setDrawable(R.drawable.ic_person_24dp)
  } else {
    // With no icon, initial and no person drawable, the icon is dropped and the texts are
    // realigned to the start.
    ivIcon.visibility = View.GONE

    (tvCampaign?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
      removeRule(RelativeLayout.END_OF)
      removeRule(RelativeLayout.RIGHT_OF)
      startAlignId = android.R.id.text1
    }

    (tvTitle.layoutParams as RelativeLayout.LayoutParams).apply {
      removeRule(RelativeLayout.END_OF)
      removeRule(RelativeLayout.RIGHT_OF)

      // The title is centered horizontally only when there is no campaign label above it.
      if (tvCampaign == null)
        centerHorizontal()

      // The start margin copies the end margin, so the title sits symmetrically without the icon.
      marginStart = marginEnd
    }
  }

  // Without a distinct campaign name the title is centered and the campaign label is hidden
  if (tvCampaign != null && (campaignName == null || campaignName == displayedTitle || displayedTitle in campaignName)) {
    (tvTitle.layoutParams as RelativeLayout.LayoutParams).apply {
      centerVertical()
      topMargin = 0
    }

    tvCampaign.visibility = View.GONE
  }

  tvTitle.text = displayedTitle

  // The callback runs last, after every view change above.
  callback(this, view)
}
