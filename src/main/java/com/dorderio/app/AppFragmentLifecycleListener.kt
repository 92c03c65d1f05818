/*
 * Routes fragment lifecycle callbacks to console logging and to screen visibility reports. Every
 * callback except view creation and state saving goes through logFragmentEvent. That method logs
 * the event with the fragment's name, hash code, page and any parent ScreenFragment, and returns
 * the fragment as a ScreenFragment or null. Resume reports a ScreenFragment as shown to
 * VideoOptionsSecondProvider, while pause and view destruction each report it hidden, so a
 * fragment that pauses and then loses its view is reported hidden twice. Setup happens when the
 * activity is created, and teardown on destroy.
 */
package com.dorderio.app

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.VideoOptionsSecondProvider
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.setUpFragment
import com.dorderio.app.utilities.tearDownFragment
import com.dorderio.core.base.AppHooks
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.nonNullName

class AppFragmentLifecycleListener : AppHooks.FragmentCallbacks {
    override fun onFragmentPause(fragment: Fragment) {
        // The value returned is passed to onScreenHidden only when the fragment is a ScreenFragment.
        logFragmentEvent(fragment, "onFragmentPaused")?.let { VideoOptionsSecondProvider.onScreenHidden(it) }
    }

    override fun onFragmentViewCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        super.onFragmentViewCreated(fragment, savedInstanceState)
    }

    override fun onFragmentDestroyView(fragment: Fragment) {
        // Also reports the screen as hidden.
        logFragmentEvent(fragment, "onFragmentViewDestroyed")?.let { VideoOptionsSecondProvider.onScreenHidden(it) }
    }

    override fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        val sf = logFragmentEvent(fragment, "onFragmentActivityCreated")
        // Setup is skipped, and a red fallback line is logged instead, when the ScreenFragment is
        // already initialized or a DialogScreenFragment has usesLayoutFallback set. Any other
        // fragment, including one that is not a ScreenFragment (sf is null), is set up.
        if (sf?.initialized == true || (fragment as? DialogScreenFragment)?.usesLayoutFallback == true)
            Analytics.logToConsole("Fragment layout fallback: ${fragment.nonNullName}", "#FF0000")
        else
            setUpFragment(fragment)
    }

    override fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle) {
        super.onFragmentSaveInstanceState(fragment, outState)
    }

    override fun onFragmentStart(fragment: Fragment) {
        logFragmentEvent(fragment, "onFragmentStarted")
    }

    override fun onFragmentStop(fragment: Fragment) {
        logFragmentEvent(fragment, "onFragmentStopped")
    }

    override fun onFragmentDestroy(fragment: Fragment) {
        logFragmentEvent(fragment, "onFragmentDestroyed")
        // Teardown runs after the destroy event has been logged, so the log line still describes
        // the fragment before cleanup.
        tearDownFragment(fragment)
    }

    override fun onFragmentResume(fragment: Fragment) {
        // The screen is reported as shown here.
        logFragmentEvent(fragment, "onFragmentResumed")?.let { VideoOptionsSecondProvider.onScreenShown(it) }
    }

    // Logs the event with page and parent details, returns the fragment if it is a ScreenFragment
    private fun logFragmentEvent(fragment: Fragment, event: String): ScreenFragment? {
        val sf = fragment as? ScreenFragment

        // A null sf or a null page counts as -1 and adds nothing; a page of 0 or more is appended,
        // e.g. page 2 gives " page 2".
        val pageForFragment = if ((sf?.page ?: -1) > -1) " page ${sf?.page}" else ""

        val parentFragment = fragment.parentFragment

        val parentScreenFragment = parentFragment as? ScreenFragment
        val pageForParent = if ((parentScreenFragment?.page ?: -1) > -1) " page ${parentScreenFragment?.page}" else ""

        // Only a ScreenFragment parent is described, e.g. " --- parent Name 1234 page 0"; any
        // other parent, or none, adds nothing.
        val parent = if (parentScreenFragment == null) "" else " --- parent ${parentScreenFragment.nonNullName} ${parentScreenFragment.hashCode()}$pageForParent"

        Analytics.logToConsole("$event: ${fragment.nonNullName} ${fragment.hashCode()}$pageForFragment$parent", "#0288D1")

        return sf
    }
}
