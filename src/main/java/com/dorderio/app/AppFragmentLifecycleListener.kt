package com.dorderio.app

import android.content.Context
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
    override fun onFragmentPreCreated(fragment: Fragment) {
        // The logged event name differs from this callback's name; the value returned is passed to
        // onScreenHidden only when the fragment is a ScreenFragment.
        logFragmentEvent(fragment, "onFragmentPaused")?.let { VideoOptionsSecondProvider.onScreenHidden(it) }
    }

    override fun onFragmentViewCreated(fragment: Fragment) {
        super.onFragmentViewCreated(fragment)
    }

    override fun onFragmentPreAttached(fragment: Fragment, context: Context?) {
        super.onFragmentPreAttached(fragment, context)
    }

    override fun onFragmentAttached(fragment: Fragment) {
        // Also reports the screen as hidden, under the label "onFragmentViewDestroyed", despite
        // running on attach.
        logFragmentEvent(fragment, "onFragmentViewDestroyed")?.let { VideoOptionsSecondProvider.onScreenHidden(it) }
    }

    override fun onFragmentPostCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        super.onFragmentPostCreated(fragment, savedInstanceState)
    }

    override fun onFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        val sf = logFragmentEvent(fragment, "onFragmentActivityCreated")
        // setUpFragment runs only when the ScreenFragment is not yet initialized and no dialog
        // layout fallback is in use, so setup is never repeated.
        if (sf?.initialized == true || (fragment as? DialogScreenFragment)?.usesLayoutFallback == true)
            Analytics.logToConsole("Fragment layout fallback: ${fragment.nonNullName}", "#FF0000")
        else
            setUpFragment(fragment)
    }

    override fun onFragmentPostActivityCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        super.onFragmentPostActivityCreated(fragment, savedInstanceState)
    }

    override fun onFragmentActivityCreated(fragment: Fragment) {
        logFragmentEvent(fragment, "onFragmentStarted")
    }

    override fun onFragmentSaveInstanceState(fragment: Fragment) {
        super.onFragmentSaveInstanceState(fragment)
    }

    override fun onFragmentStarted(fragment: Fragment) {
        logFragmentEvent(fragment, "onFragmentStopped")
    }

    override fun onFragmentResumed(fragment: Fragment) {
        logFragmentEvent(fragment, "onFragmentDestroyed")
        // Teardown is tied to this callback, logged as "onFragmentDestroyed".
        tearDownFragment(fragment)
    }

    override fun onFragmentPostResumed(fragment: Fragment, savedInstanceState: Bundle) {
        super.onFragmentPostResumed(fragment, savedInstanceState)
    }

    override fun onFragmentPaused(fragment: Fragment) {
        super.onFragmentPaused(fragment)
    }

    override fun onFragmentStopped(fragment: Fragment) {
        // The screen is reported as shown here, under the label "onFragmentResumed".
        logFragmentEvent(fragment, "onFragmentResumed")?.let { VideoOptionsSecondProvider.onScreenShown(it) }
    }

    // Logs the event with page and parent details, returns the fragment if it is a ScreenFragment
    private fun logFragmentEvent(fragment: Fragment, event: String): ScreenFragment? {
        val sf = fragment as? ScreenFragment

        // A page of -1 or below, or a fragment that is not a ScreenFragment, adds no page suffix;
        // page 2 gives " page 2".
        val pageForFragment = if ((sf?.page ?: -1) > -1) " page ${sf?.page}" else ""

        val parentFragment = fragment.parentFragment

        val sf2 = parentFragment as? ScreenFragment
        val pageForParent = if ((sf2?.page ?: -1) > -1) " page ${sf2?.page}" else ""

        // The parent part appears only when the parent is a ScreenFragment, for example " ---
        // parent Name 123 page 0".
        val parent = if (sf2 == null) "" else " --- parent ${sf2.nonNullName} ${sf2.hashCode()}$pageForParent"

        Analytics.logToConsole("$event: ${fragment.nonNullName} ${fragment.hashCode()}$pageForFragment$parent", "#0288D1")

        return sf
    }
}
