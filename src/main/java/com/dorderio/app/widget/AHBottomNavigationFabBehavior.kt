/*
 * Keeps a floating action button just above whichever comes into play, a snackbar or the bottom
 * navigation. CoordinatorLayout calls onDependentViewChanged and onDependentViewRemoved for the
 * dependencies declared in layoutDependsOn. Both hand the work to updateTranslation. A short time
 * window stored in lastSnackbarTime stops navigation moves from overriding a snackbar position
 * that was just set.
 */
package com.dorderio.app.widget

import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar.SnackbarLayout

class AHBottomNavigationFabBehavior(
    var navigationBarHeight: Int
) : CoordinatorLayout.Behavior<View>() {

    /**
     * Time in milliseconds of the last snackbar-driven placement; zero until a snackbar moves.
     */
    @JvmField
    var lastSnackbarTime = 0L

    fun updateTranslation(child: View?, dependency: View?) {
        // A FAB not laid out yet (hidden since the screen started) has no top to place it from; its layout puts it.
        if (child == null || !child.isLaidOut)
            return
        when (dependency) {
            is SnackbarLayout -> {
                lastSnackbarTime = System.currentTimeMillis()
                val bottomMargin = (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                // The FAB sits its bottom margin above the dependency, lifted further by the share
                // of its height that has been translated. With y of 1000, a margin of 72, a height
                // of 48, a translation of 28 and a dependency height of 56, the result is 1000 -
                // 72 - 24 = 904.
                child.y = dependency.y - bottomMargin - navigationBarHeight * dependency.translationY / dependency.height
            }
            is com.aurelhubert.ahbottomnavigation.AHBottomNavigation -> {
                // Ignore navigation movements right after a snackbar update
                if (System.currentTimeMillis() - lastSnackbarTime < 30)
                    return
                val bottomMargin = (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                child.y = dependency.y - bottomMargin - navigationBarHeight * dependency.translationY / dependency.height
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View) = dependency is SnackbarLayout || dependency is com.aurelhubert.ahbottomnavigation.AHBottomNavigation || super.layoutDependsOn(parent, child, dependency)

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        updateTranslation(child, dependency)
        return super.onDependentViewChanged(parent, child, dependency)
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        if (dependency is SnackbarLayout)
            // When a snackbar leaves, the FAB is placed again from the last bottom navigation
            // among its dependencies, if there is one.
            parent.getDependencies(child).filterIsInstance<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>().lastOrNull()?.let { updateTranslation(child, it) }
        super.onDependentViewRemoved(parent, child, dependency)
    }

}
