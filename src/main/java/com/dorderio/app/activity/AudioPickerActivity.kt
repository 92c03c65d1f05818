/*
 * Sets up the audio variant of the media picker with two pages, device audio under the gallery
 * label and the media source picker under more. Every page fragment bound afterwards gets the
 * argDisableOnlineOptions flag copied from the launching intent, false when the caller omitted it.
 */
package com.dorderio.app.activity

import com.dorderio.app.Screen
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AudioPickerActivity : Hilt_AudioPickerActivity() {
    override var mediaPickingFlow = MediaPickingFlow.AUDIO

    override fun rebuildPages() {
        addPage(Screen.DEVICE_AUDIO_PICKER, R.string.gallery, key = audioPicker.button.gallery.key)
        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, key = audioPicker.button.more.key)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        pageFragment.ensureArguments().putBoolean("argDisableOnlineOptions", intent.getBooleanExtra("argDisableOnlineOptions", false))
    }
}
