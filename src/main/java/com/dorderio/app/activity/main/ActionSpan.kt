/*
 * Pressable span that uses txtColor for both text colors and hands each click to the given action.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.annotation.ColorInt
import com.dorderio.app.widget.PressableSpan

class ActionSpan(
    @ColorInt txtColor: Int,
    val action: (View) -> Unit,
    @ColorInt bgColor: Int
) : PressableSpan(txtColor, txtColor, bgColor) {
    override fun onClick(widget: View) {
        action(widget)
    }
}
