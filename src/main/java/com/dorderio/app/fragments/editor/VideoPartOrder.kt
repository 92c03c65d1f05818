package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.test.editor
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixels

class VideoPartOrder : VideoParts() {

    override val backgroundColor = R.color.video_parts_background

    override val screen = Screen.VIDEO_PART_ORDER

    override val mediaPickingFlows = super.mediaPickingFlows + MediaPickingFlow.EDITOR_AUDIO

    override val isVideoOrder: Boolean
        get() = true

    /** The add-audio row (AddAudioViewHolder) leads the list: the audio parts themselves are not listed here. */
    override val headerCount get() = 1

    /**
     * Standalone (audio) parts are filtered out of the list, so list index 0 maps to this project part index. The
     * value is -1 if every part is standalone.
     */
    override val partIndexOffset: Int
        get() = project.parts.indexOfFirst { !it.isStandalone }

    /**
     * Only non-standalone parts are shown and reordered here.
     */
    override fun getItemsOrNull(): List<VideoPart> = super.getItemsOrNull().filter { !it.isStandalone }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        // Exposes the list to the editor test hooks.
        editor.videoPartList.set(recyclerView)
        // 4dp horizontal padding is applied on each side, with no vertical padding.
        recyclerView.setPadding(dpToPixels(4f).toInt(), 0, dpToPixels(4f).toInt(), 0)
    }

    val layoutOrientation: Int
        get() = 1

}
