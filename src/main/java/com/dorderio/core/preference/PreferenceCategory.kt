/*
 * A category header that skips CustomFont.stylePreference and styles only its title. After the
 * base bind, the title gets the theme's primary text colour and bold weight, and then the custom
 * font.
 */
package com.dorderio.core.preference

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.util.CustomFont

open class PreferenceCategory : androidx.preference.PreferenceCategory {
    @SuppressLint("RestrictedApi")
    constructor(context: Context) : super(context)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        (holder.findViewById(android.R.id.title) as TextView).run {
            setTextColor(context.textColorPrimary)
            // Passing the current typeface keeps its family and only adds the bold style.
            setTypeface(typeface, Typeface.BOLD)

            CustomFont.applyFont(this)
        }
    }
}
