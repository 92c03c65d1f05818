/*
 * A list preference whose bound row always goes to CustomFont.stylePreference with tinting on;
 * unlike the other preferences here it has no isTintEnabled property to turn that off.
 */
package com.dorderio.core.preference

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import com.dorderio.core.util.CustomFont

open class ListPreference : androidx.preference.ListPreference {
    /**
     * Four constructors matching the androidx ones, so the class can be inflated from preference
     * XML or created in code.
     */
    @SuppressLint("RestrictedApi")
    constructor(context: Context) : super(context)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The base class binds the row before it is styled.
        super.onBindViewHolder(holder)

        CustomFont.stylePreference(holder.itemView, tintElement = true)
    }
}
