/*
 * Drag callback that always answers no, so users cannot drag the app bar directly.
 */
package com.dorderio.app.activity.main

import com.google.android.material.appbar.AppBarLayout

class NonDraggableAppBarCallback : AppBarLayout.Behavior.DragCallback() {
    override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
}
