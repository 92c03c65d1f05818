/*
 * Lists the video part types flagged as transitions in a recycler without pagination and, on tap,
 * reports the chosen type through a bus event. The picking flow comes from the optional
 * argMediaPickingFlow argument and otherwise defaults to EDITOR_VIDEO. That flow decides whether
 * the host activity finishes and how long the event waits before posting.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.VideoPart
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.setText

class VideoTransitionPicker : LockableRecyclerScreenFragment<VideoPart.Type>() {

    override val screen = Screen.VIDEO_TRANSITION_PICKER

    private var mediaPickingFlow = MediaPickingFlow.EDITOR_VIDEO

    @LayoutRes
    override fun getLayoutResId(viewType: Int) = R.layout.item_transition

    override val layoutRes = R.layout.fragment_media_source_picker

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }

        override fun bind(position: Int, item: VideoPart.Type) {
            nameView.setText(item.label)
        }
    }

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder = ViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        selectTransition(items[position])
    }

    /**
     * Rebuilt from the enum on each call, keeping declaration order and dropping every type that
     * is not a transition.
     */
    override fun getItemsOrNull() = VideoPart.Type.values().filter { it.isTransition }

    override fun isPaginationEnabled() = false

    override val isPro = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (ensureArguments().containsKey("argMediaPickingFlow"))
            // valueOf throws if the stored string matches no flow name, so the argument must hold
            // an exact constant name.
            mediaPickingFlow = MediaPickingFlow.valueOf(ensureArguments().getString("argMediaPickingFlow")!!)
    }

    private fun selectTransition(item: VideoPart.Type) {
        // In the EDITOR_VIDEO flow the activity finishes only when it is not an EditorActivity or
        // is a ContainerActivity, and the event posts with no delay. In any other flow the
        // activity always finishes and the event is delayed by 500.
        val animatePop = mediaPickingFlow == MediaPickingFlow.EDITOR_VIDEO

        if (!animatePop || activity !is EditorActivity || activity is ContainerActivity)
            activity?.finish()

        BusEvent("cmdTransitionSelected", type = item, mediaPickingFlow = mediaPickingFlow).postDelayed(if (animatePop) 0L else 500L)
    }
}
