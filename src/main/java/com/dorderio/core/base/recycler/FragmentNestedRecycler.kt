package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * A recycler nested inside a [fragment]. When a containing view holder is given, the recycler is attached to it;
 * otherwise [onDestroyView] is called from the fragment's lifecycle.
 */
abstract class FragmentNestedRecycler<T>(
    override val fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerItemHolder<*>? = null,
) : BaseRecycler<T>(recyclerView) {
    init {
        // A containing holder takes ownership of this recycler through its nestedRecycler slot, so
        // no lifecycle coroutine is launched for it here.
        if (viewHolder != null)
            viewHolder.attachNestedRecycler(this)
        else
            fragment.lifecycleScope.launch {
                try {
                    awaitCancellation()
                } finally {
                    onDestroyView()
                }
            }
    }

    /**
     * Work launched by this recycler is tied to the fragment's lifecycle scope rather than the
     * view's, so it is cancelled when the fragment is destroyed.
     */
    override val scope: CoroutineScope
        get() = fragment.lifecycleScope

    /**
     * This is null while the fragment is detached.
     */
    override val hostActivity: Activity?
        get() = fragment.activity

    override val inflater: LayoutInflater get() = fragment.layoutInflater

    override val toolbarActivity: ToolbarActivity?
        get() = fragment.toolbarActivity
}
