/*
 * Parses an element's SVG string off the holder, then passes it to applyShape only if the weakly
 * held holder is still reachable.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.pictureOrNull
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withReferent
import com.pixplicity.sharp.Sharp

internal suspend fun bindSvgShape(element: EditorElement, position: Int, entire: WeakRefHolder<ElementPicker.ElementViewHolder>) {
    // Without an SVG string the shape is null.
    val shape = element.svgString?.let { Sharp.loadString(it).pictureOrNull() }
    entire.withReferent { holder ->
        applyShape(holder, position, shape)
    }
}
