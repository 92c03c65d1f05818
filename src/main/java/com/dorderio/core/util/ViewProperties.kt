package com.dorderio.core.util

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

/**
 * The view [id] of the fragment's layout, looked up on first use after the view is created and again after the view
 * is recreated; reading it fails when the layout has no such view.
 */
class ViewProperty<F : Fragment, V : View>(fragment: F, @IdRes id: Int) : Lazy<V> by fragment.bind<V>(id)

class ViewBinder<V : View>(fragment: Fragment, @IdRes id: Int) : Lazy<V> by fragment.bind<V>(id)
