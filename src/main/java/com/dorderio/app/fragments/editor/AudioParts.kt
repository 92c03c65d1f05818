/*
 * Narrows the inherited parts list to audio parts and sends an audio add request to the device
 * audio picker page of the parent pager. It records the requested insertion position first.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.Pager
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.VideoPart

class AudioParts : VideoParts() {
    override val screen = Screen.AUDIO_PARTS
    override val mediaPickingFlows = listOf(MediaPickingFlow.EDITOR_AUDIO)
    override val isHeaderShown get() = false
    override val headerCount get() = 1

    override fun getItemsOrNull(): List<VideoPart> = super.getItemsOrNull().filter(VideoPart::isAudio)

    /**
     * Only AUDIO requests act. Other types change neither addPosition nor the selected page.
     * Without a Pager parent the position is still stored.
     */
    override fun onPartAdd(type: VideoPart.Type, position: Int) {
        if (type == VideoPart.Type.AUDIO) {
            addPosition = position
            (parentFragment as? Pager)?.select(Screen.DEVICE_AUDIO_PICKER)
        }
    }
}
