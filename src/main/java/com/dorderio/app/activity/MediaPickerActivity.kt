/*
 * Hosts a paged media picker for images, video or audio with an online search box. The picking
 * flow is read from the intent before the base onCreate runs. It then picks the title and the tab
 * group name. It also picks which picker test handles get bound to the search views, and it is
 * passed to every page fragment as an argument. Bus events go to search handling first, then to
 * the common handler.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.CallSuper
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.fragments.editor.PersistentPagerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.handleCommonEvent
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.resolveColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.withArguments
import com.dorderio.core.util.withStringId
import kotlin.LazyThreadSafetyMode

abstract class MediaPickerActivity : PersistentPagerActivity(), OnlineSearchBox {
    override val hostActivity: MediaPickerActivity get() = this

    /**
     * LazyThreadSafetyMode.NONE skips locking, so these lazily found views must only be read from
     * one thread, in practice the main thread.
     */
    override val searchField by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.etOnlineSearch) as? EditText }
    override val filterView: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.rlSearch) }
    override val countView: TextView? get() = null
    override val selectedCount: Int get() = 1
    override val searchOptionsView: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bSearchSettings) }
    override val clearButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bClear) }
    /**
     * Gives null when selectedPosition falls outside pages, for example -1 or a position past the
     * last page.
     */
    override val searchScreen: ScreenDescriptor? get() = selectedPosition.let { pages.getOrNull(it) }

    /**
     * Overwritten in onCreate when the intent carries "argMediaPickingFlow". Otherwise the
     * subclass's own value is used.
     */
    abstract var mediaPickingFlow: MediaPickingFlow

    /** What the picker was opened for ("item"): ADD_AI, ADD_EXTRA, or the key of the screen that opened it. */
    val pickerAction: String?
        get() = intent.getStringExtra("item")

    override val layoutResId = R.layout.activity_media_picker

    /**
     * The interface default runs for its side effects, but its result is ignored, so every page
     * asks for the search field to be focused.
     */
    override fun shouldFocusSearch(descriptor: ScreenDescriptor): Boolean {
        super<OnlineSearchBox>.shouldFocusSearch(descriptor)
        return true
    }

    override fun getHintStringId(position: Int, descriptor: ScreenDescriptor) = super<OnlineSearchBox>.getHintStringId(position, descriptor)

    /**
     * Video and audio are tested first, then the three library flows. For example, LIBRARY_ICON
     * gives "Photo Picker for Icon", and any other image flow falls through to "Photo Picker".
     */
    override val tabGroupName
        get() = when {
            mediaPickingFlow.isVideo() -> "Video Picker"
            mediaPickingFlow.isAudio() -> "Audio Picker"
            mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO -> "Photo Picker for Logo"
            mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON -> "Photo Picker for Icon"
            mediaPickingFlow == MediaPickingFlow.LIBRARY_BACKGROUND -> "Photo Picker for Background"
            else -> "Photo Picker"
        }

    /** The search box is set up by the base's [onCreate], after [onViewCreated]. */
    override fun setupViews(savedInstanceState: Bundle?) = super<OnlineSearchBox>.setupViews(savedInstanceState)

    /**
     * Elevations are cleared before the base setup runs. The later bindings pick the video, audio
     * or image picker handles by flow. Only the image picker has a search settings handle, so for
     * video and audio the safe call binds nothing.
     */
    override fun onViewCreated(savedInstanceState: Bundle?) {
        tabLayout?.elevation = 0f
        filterView?.elevation = 0f

        super.onViewCreated(savedInstanceState)

        // Only the presence of the key matters; its value is never read.
        if (intent.hasExtra("argShowHint"))
            showMessage(getString(R.string.choose_an_image), 0, resolveColor(R.color.gray_themed))

        (if (mediaPickingFlow.isVideo()) videoPicker.textField.search else if (mediaPickingFlow.isAudio()) audioPicker.textField.search else imagePicker.textField.search).set(searchField)

        (if (mediaPickingFlow.isVideo()) videoPicker.button.clearSearch else if (mediaPickingFlow.isAudio()) audioPicker.button.clearSearch else imagePicker.button.clearSearch).set(clearButton)

        (if (mediaPickingFlow.isVideo()) null else if (mediaPickingFlow.isAudio()) null else imagePicker.button.searchSettings)?.set(searchOptionsView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, because onViewCreated and setupViews, called from the
        // base onCreate, read the flow. valueOf throws if the extra names no MediaPickingFlow
        // constant.
        if (intent.hasExtra("argMediaPickingFlow"))
            mediaPickingFlow = MediaPickingFlow.valueOf(intent.getStringExtra("argMediaPickingFlow")!!)

        super.onCreate(savedInstanceState)

        // Uses the same order of tests as tabGroupName. LIBRARY_ICON is titled with the elements
        // string.
        setTitle(
            if (mediaPickingFlow.isVideo()) R.string.videos
            else if (mediaPickingFlow.isAudio()) R.string.audio
            else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO) R.string.logos
            else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) R.string.elements
            else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_BACKGROUND) R.string.backgrounds
            else R.string.images
        )
    }

    /**
     * Search handling sees each event before the common handler does.
     */
    override fun onEventMainThread(event: BusEvent) {
        handleSearchEvent(event)
        handleCommonEvent(event)
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        // pages and fragments are indexed by the same position, so both must hold an entry at
        // every selectable position.
        updateForScreen(position, pages[position], fragments[position])
    }

    /**
     * Subclasses must call this so that each page gets the flow name under "argMediaPickingFlow"
     * and the possibly null pickerAction as its string id.
     */
    @CallSuper
    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        pageFragment.withArguments("argMediaPickingFlow" to mediaPickingFlow.name)
        pageFragment.withStringId(pickerAction)
    }
}
