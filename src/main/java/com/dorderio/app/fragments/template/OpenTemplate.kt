package com.dorderio.app.fragments.template

import android.view.View
import com.dorderio.app.model.SizeHolder

/**
 * Opens the template [item] at [position] (tapped on [v] when it is on screen). A template reached
 * through a link ([fromRedirect]) or picked for automatic creation ([autoCreate]) goes straight to
 * the editor; any other is shown in the viewer first.
 */
fun Templates.openTemplate(
    v: View?,
    position: Int,
    item: SizeHolder,
    fromRedirect: Boolean = false,
    autoCreate: Boolean = false
) = select(v, position, item, skipViewer = fromRedirect || autoCreate)
