/*
 * Stores tab-styling arguments so they can be passed around as a (Pager, View) function; invoking
 * it forwards them, plus the pager and view, to Pager.styleTabView.
 */
package com.dorderio.core.base

import android.content.res.ColorStateList
import android.view.View
import com.google.android.material.tabs.TabLayout
import kotlin.jvm.internal.Ref

class TabSelectAction(
    val colors: ColorStateList?,
    val tab: TabLayout.Tab?,
    val payload: Any?,
    val index: Ref.IntRef?,
    val position: Int
) : Function2<Pager, View, Unit> {
    override fun invoke(pager: Pager, view: View) =
        Pager.styleTabView(colors, tab, payload, index, position, pager, view)
}
