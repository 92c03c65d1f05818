/*
 * Keeps the arguments for bindPalettes and calls it only when invoked as a no-argument function
 * returning Unit, so palette binding can be passed around and run later.
 */
package com.dorderio.app.fragments.library

import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.Function0 as ViewProvider
import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class PalettesViewHolderAction(
    val elements: BrandKitElementsWithPlaceholders<*>,
    val editText: EditTextWithOnBack,
    val changed: Ref.BooleanRef,
    val title: TextView,
    val icon: ImageView,
    val container: ViewGroup
) : ViewProvider<Unit> {
    override fun invoke() =
        bindPalettes(elements, editText, changed, title, icon, container)
}
