/*
 * Spinner that also notifies its item-selected listener when a selection call picks the position
 * that is already selected.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

@Suppress("JoinDeclarationAndAssignment")
class ReselectableSpinner : AppCompatSpinner {

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

  override fun setSelection(position: Int) {
    // The comparison is made before super, which updates selectedItemPosition. For a new position
    // the base class notifies the listener itself, so only a reselection is reported here.
    val isReselected = position == selectedItemPosition
    super.setSelection(position)

    if (isReselected)
      onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
  }

  override fun setSelection(position: Int, animate: Boolean) {
    val isReselected = position == selectedItemPosition
    super.setSelection(position, animate)

    if (isReselected)
      onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
  }
}
