/*
 * Declares what a displayable list item supplies: a title, icon, tint and badge values, an
 * optional image url, an id and a hook run on a context.
 */
package com.dorderio.app.model

import android.content.Context
import android.widget.TextView

interface Displayable {
    val title: String?
        get() = null

    fun isSelectable() = true

    fun getIconRes(): Int?

    fun TextView.setTitleText(titleId: Int) {
        setText(titleId)
    }

    fun getTintRes(): Int?

    fun getBadgeCount(): Int?

    fun getImageUrl(desiredSize: String): String? = null

    val id: String

    fun Context.applyTo()
}
