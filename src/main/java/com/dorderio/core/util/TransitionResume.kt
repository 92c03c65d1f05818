package com.dorderio.core.util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This view's content is ready: the screen's postponed enter transition starts now, on the main
 * thread ([scope] when given, else the view's queue).
 */
fun View.resumeTransition(scope: CoroutineScope?) {
    val start = {
        var c: Context? = context
        while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
        (c as? FragmentActivity)?.supportStartPostponedEnterTransition()
        Unit
    }
    if (scope != null) scope.launch(Dispatchers.Main) { start() } else post { start() }
}
