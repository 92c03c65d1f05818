package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.CoroutineScope

/**
 * A base implementation of [Recycler] that is hosted by an [Activity] without a [fragment].
 *
 * @param [createViewHolder] when given, gets this set as its nested recycler.
 */
abstract class ActivityNestedRecycler<T>(
    final override val toolbarActivity: ToolbarActivity,
    recyclerView: RecyclerView,
    createViewHolder: RecyclerItemHolder<*>? = null
) : BaseRecycler<T>(recyclerView) {

    /**
     * Always null here, since this recycler is hosted directly by the activity rather than by a
     * fragment.
     */
    override var fragment: Fragment? = null

    final override val scope: CoroutineScope
        get() = toolbarActivity.lifecycleScope

    override val hostActivity: Activity
        get() = toolbarActivity

    override val inflater: LayoutInflater
        get() = hostActivity.layoutInflater

    /**
     * With a view holder, that holder owns this recycler and its teardown; otherwise teardown is
     * tied to the activity's lifecycle.
     */
    init {
        if (createViewHolder != null) {
            createViewHolder.attachNestedRecycler(this)
        } else {
            toolbarActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                // The callback runs once the activity's lifecycle reaches the destroyed state, so
                // view cleanup happens when the activity is destroyed.
                override fun onDestroy(owner: LifecycleOwner) {
                    onDestroyView()
                }
            })
        }
    }
}
