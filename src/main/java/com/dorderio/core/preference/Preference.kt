/*
 * A plain preference whose row is passed to CustomFont.stylePreference on every bind, building on
 * the androidx Preference through its four constructors.
 */
package com.dorderio.core.preference

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import com.dorderio.core.util.CustomFont

open class Preference : androidx.preference.Preference {
    /**
     * Returns false here; a subclass overrides it to ask stylePreference for tinting.
     */
    open val isTintEnabled: Boolean get() = false

    @SuppressLint("RestrictedApi")
    constructor(context: Context) : super(context)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The base bind completes before the styling pass, so that pass works on the filled-in
        // views.
        super.onBindViewHolder(holder)

        CustomFont.stylePreference(holder.itemView, tintElement = isTintEnabled)
    }
}
