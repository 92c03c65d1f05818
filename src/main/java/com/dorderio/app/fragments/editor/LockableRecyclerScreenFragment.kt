package com.dorderio.app.fragments.editor

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.defaultRestrictions
import com.dorderio.app.utilities.allows
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.logThrowable
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * A paginated recycler screen whose nested scrolling can be locked or unlocked through [BusEvent]s, and which keeps
 * a set of function restrictions across instance state.
 */
abstract class LockableRecyclerScreenFragment<T> : PaginatedRecyclerScreenFragment<T>() {
    private var nestedScrollingLockArg = false
    /**
     * Null until a bus event sets a lock; once set, it is reapplied after view creation, item
     * updates and child replacement.
     */
    private var lockOverride: Boolean? = null
    var restrictions: JSONObject = defaultRestrictions()
    /** One listener for the screen's life, so [clearCache] can remove it before adding it again. */
    private val verticalScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateNestedScrollingState()

                // Collapse the toolbar when scrolling down at the end of the list while the lock isn't configured
                if (!nestedScrollingLockArg && dy > 0 && !recyclerView.canScrollVertically(1))
                    toolbarActivity?.appBarLayout?.setExpanded(false)
            }
        }

    override fun setItems(items: Collection<T>?) {
        super.setItems(items)

        if (lockOverride != null)
            lifecycleScope.launchInScope { updateNestedScrollingState() }
    }

    override fun clearCache() {
        super.clearCache()

        // Removing first keeps repeated calls from stacking duplicate listeners.
        recyclerView.removeOnScrollListener(verticalScrollListener)

        val compatibleScrollingOrientation =
                (layoutManager as? LinearLayoutManager)?.orientation ?:
                (layoutManager as? StaggeredGridLayoutManager)?.orientation

        // Only vertical linear or staggered layouts get the listener; any other layout manager
        // yields null and is skipped.
        if (compatibleScrollingOrientation == StaggeredGridLayoutManager.VERTICAL)
            recyclerView.addOnScrollListener(verticalScrollListener)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        lockOverride?.let(::setNestedScrollingLocked)
    }

    override fun showChild(
        screen: ScreenFragment,
        container: Int,
        transition: Transition?,
        addToBackStack: Boolean,
        isScreen: Boolean
    ) {
        // Passes this screen's lock setting on so the child starts with the same behaviour.
        screen.ensureArguments().putBoolean("cmdToggleNestedScrollingLock", nestedScrollingLockArg)
        super.showChild(screen, container, transition, addToBackStack, isScreen)
        lockOverride?.let {
            // Delayed so the child has time to register for bus events before the override is
            // replayed.
            BusEvent("cmdToggleNestedScrollingLock", flag = it).postDelayed(200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to true when arguments or the key are absent, so locking is on unless turned
        // off.
        nestedScrollingLockArg = arguments?.getBoolean("cmdToggleNestedScrollingLock", true) ?: true

        (savedInstanceState ?: arguments)?.let { bundle ->
            if (bundle.containsKey("argRestrictions"))
                // Saved state wins over arguments, so restrictions edited at runtime survive
                // recreation.
                restrictions = JSONObject(bundle.getString("argRestrictions")!!)
        }
    }

    @Suppress("unused")
    open fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdToggleNestedScrollingLock")
            // The flag is required for this command; a missing flag throws.
            setNestedScrollingLocked(event.flag!!.also { lockOverride = it })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("argRestrictions", restrictions.toString())
    }

    /** Whether the restrictions allow [function]; the lists offer a function's cells only where it is allowed. */
    open fun hasRestriction(function: String) = restrictions.allows(function)

    /** A function can be used unless the restrictions hold it back. */
    open fun canUseFunction(function: String): Boolean = hasRestriction(function)

    fun setNestedScrollingLocked(locked: Boolean) {
        if (hasActiveView)
            // Without an active view the call does nothing, and the stored override is applied
            // later in onCreateView.
            recyclerView.isNestedScrollingEnabled = !locked
    }

    /**
     * Returns null on success or the caught error, so callers can check the outcome; cancellation
     * is rethrown so coroutines still stop.
     */
    fun updateNestedScrollingState() = try {
        if (nestedScrollingLockArg)
            // Unlock nested scrolling once the last item is the last visible one
            when (layoutManager?.takeIf { lastVisiblePosition == it.itemCount - 1 }) {
                // Not at the end of the list yet, so fall back to any override instead of
                // unlocking.
                null -> lockOverride?.let(::setNestedScrollingLocked)
                else -> setNestedScrollingLocked(false)
            }
        else
            lockOverride?.let(::setNestedScrollingLocked)

        null
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logThrowable(6, e)
        e
    }
}
