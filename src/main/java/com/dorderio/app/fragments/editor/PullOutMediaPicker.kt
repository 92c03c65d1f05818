/*
 * A base class for search-box media pickers that carries a MediaPickingFlow. onCreate replaces the
 * subclass's flow with the argMediaPickingFlow argument when that argument is present.
 * onViewCreated2 then uses the flow to register the search field and clear button under the video,
 * audio or image handles. Every bound page receives the flow name in the same argument key.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments

abstract class PullOutMediaPicker : PullOutSearchBoxPicker() {
    abstract var pickingFlow: MediaPickingFlow

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        when {
            // Video is tested before audio, so a flow that reports both uses the video handles.
            pickingFlow.isVideo() -> videoPicker.textField.search
            pickingFlow.isAudio() -> audioPicker.textField.search
            else -> imagePicker.textField.search
        }.set(searchField)
        when {
            pickingFlow.isVideo() -> videoPicker.button.clearSearch
            pickingFlow.isAudio() -> audioPicker.button.clearSearch
            else -> imagePicker.button.clearSearch
        }.set(clearButton)
        // Only image flows register the search options view.
        if (!pickingFlow.isVideo() && !pickingFlow.isAudio())
            imagePicker.button.searchSettings.set(searchOptionsView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments?.containsKey("argMediaPickingFlow") == true)
            // valueOf throws for a name that is not a MediaPickingFlow constant; the names written
            // in onPageFragmentBound read back here.
            pickingFlow = MediaPickingFlow.valueOf(ensureArguments().getString("argMediaPickingFlow")!!)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)
        // Pages get the flow this picker resolved in onCreate.
        pageFragment.ensureArguments().putString("argMediaPickingFlow", pickingFlow.name)
    }
}
