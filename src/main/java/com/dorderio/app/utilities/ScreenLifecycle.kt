package com.dorderio.app.utilities

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorderio.core.util.addBreadcrumb
import java.lang.ref.WeakReference

/** The app's screens open now, newest last, as weak references (for crash reports and support). */
private val openScreens = mutableListOf<WeakReference<Any>>()

private fun open(screen: Any, kind: String) = synchronized(openScreens) {
    openScreens.removeAll { it.get() == null || it.get() === screen }
    openScreens.add(WeakReference(screen))
    addBreadcrumb("$kind opened: ${screen.javaClass.simpleName} (${openScreens.size} open)")
}

private fun close(screen: Any, kind: String) = synchronized(openScreens) {
    openScreens.removeAll { it.get() == null || it.get() === screen }
    addBreadcrumb("$kind closed: ${screen.javaClass.simpleName} (${openScreens.size} open)")
}

/** One of the app's own activities was created: it joins the open screens and the breadcrumbs. */
fun setUpActivity(activity: Activity) = open(activity, "Activity")

/** One of the app's own activities was destroyed. */
fun tearDownActivity(activity: Activity) = close(activity, "Activity")

/** A fragment's activity was created and the fragment is being set up. */
fun setUpFragment(fragment: Fragment) = open(fragment, "Fragment")

/** A fragment was destroyed. */
fun tearDownFragment(fragment: Fragment) = close(fragment, "Fragment")
