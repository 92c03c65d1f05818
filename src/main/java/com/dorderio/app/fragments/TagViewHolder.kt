/*
 * Builds an options-list view holder that, when needsUpgrade is set, relabels its tvTag text with
 * the upgrade string once, at creation.
 */
package com.dorderio.app.fragments

import android.view.View
import android.widget.TextView
import com.dorderio.app.utilities.needsUpgrade
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.OptionsScreenFragment
import com.dorderio.core.fragment.TitledIconInfo

fun ExportOptions.createTagViewHolder(view: View): OptionsScreenFragment<TitledIconInfo>.ViewHolder =
    object : OptionsScreenFragment<TitledIconInfo>.ViewHolder(view) {
        init {
            // Otherwise tvTag keeps the text from its layout.
            if (needsUpgrade)
                view.findViewById<TextView>(R.id.tvTag).setText(R.string.upgrade)
        }
    }
