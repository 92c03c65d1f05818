/*
 * A switch preference that, after the standard bind and styling, finds the switch widget in its
 * row and connects it directly to the preference. A toggle is first offered to callChangeListener;
 * an accepted value is stored through isChecked, and a rejected one is rolled back on the widget.
 */
package com.dorderio.core.preference

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceViewHolder
import com.dorderio.core.util.CustomFont

open class SwitchPreference : androidx.preference.SwitchPreference {
    open val isTintEnabled: Boolean get() = false

    @SuppressLint("RestrictedApi")
    constructor(context: Context) : super(context)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    /**
     * Depth-first search of the row for a Switch or SwitchCompat; a null group is ignored. Each
     * break ends only the loop at its own level, so a switch found inside a nested group does not
     * stop the scan of later siblings.
     */
    fun ViewGroup?.bindSwitchListeners() {
        if (this == null) return

        val listener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
                if (callChangeListener(checked))
                    this@SwitchPreference.isChecked = checked
                else {
                    // Detaching first keeps the rollback from calling onCheckedChanged again; for
                    // example, a vetoed tap to on silently puts the button back to off, and then
                    // the same listener is reattached.
                    buttonView.setOnCheckedChangeListener(null)
                    buttonView.isChecked = !checked
                    buttonView.setOnCheckedChangeListener(this)
                }
            }
        }

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            // Two branches are needed because SwitchCompat extends CompoundButton, not
            // android.widget.Switch.
            when (child) {
                is Switch -> {
                    child.isClickable = true
                    child.setOnCheckedChangeListener(listener)

                    break
                }
                is SwitchCompat -> {
                    child.isClickable = true
                    child.setOnCheckedChangeListener(listener)

                    break
                }
                is ViewGroup -> child.bindSwitchListeners()
            }
        }
    }

    /**
     * Listeners are rebound on every bind, after styling, because the row views may be reused for
     * this preference.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        CustomFont.stylePreference(holder.itemView, tintElement = isTintEnabled)

        (holder.itemView as ViewGroup).bindSwitchListeners()
    }
}
