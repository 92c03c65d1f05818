/*
 * A three-page audio picker for the editor that chooses its opening page from the saved video
 * project and passes the project and online-options arguments down to its pages.
 * restoreSelectedPage records a position in savedPageIndex, and lastPageIndex returns it after
 * reading the project JSON stored in usage preferences under the argProjectId argument. When that
 * project exists and none of its parts is playable, the returned index is raised to at least 1.
 * Each bound page fragment receives argDisableOnlineOptions, and only the AUDIO_PARTS page also
 * receives argProjectId.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.getUsagePreferences
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getGson
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.warn
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class PullOutAudioManager : PullOutMediaPicker() {
    override val screen = Screen.PULL_OUT_AUDIO_MANAGER

    override var pickingFlow = MediaPickingFlow.EDITOR_AUDIO

    /**
     * Seeded from the superclass implementation of lastPageIndex, not the override below, so
     * building the object does not read preferences.
     */
    private var savedPageIndex: Int = super.lastPageIndex

    override fun restoreSelectedPage(position: Int) {
        savedPageIndex = position
    }

    override val isFixedTabMode: Boolean
        get() {
            // Fixed tabs need both a tablet and a true canAddPage().
            return isTablet && canAddPage()
        }

    override val offscreenPageLimit: Int
        get() = 10

    override val lastPageIndex: Int
        get() {
            val preferences = getUsagePreferences()
            // If argProjectId is missing, Kotlin string concatenation makes the key end in "null",
            // and that key is looked up as usual.
            val key = "prefsKeyVideoProjectForId_" + arguments?.getString("argProjectId")
            val project: VideoProject? = try {
                val string = preferences.getString(key, null)
                // A missing value and an empty object "{}" both mean no project, so parsing is
                // skipped.
                if (string != null && string != "{}") {
                    val type = VideoProjectToken().type
                    try {
                        getGson().fromJson<VideoProject>(string, type)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than logged so it is not swallowed by
                        // the broad Throwable catch below.
                        throw e
                    } catch (e: Throwable) {
                        val message = e.message
                        // Only a JsonSyntaxException whose message mentions "duplicate key" gets a
                        // retry; any other parse failure is reported through error and yields
                        // null.
                        if (e is JsonSyntaxException && message != null && message.contains("duplicate key")) {
                            warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))
                            try {
                                // Retry path: parse into an untyped tree, write it back out with
                                // toJsonString, then parse that text as VideoProject again; a null
                                // tree gives a null project.
                                getGson().fromJson(string, object : TypeToken<Any>() {})?.let {
                                    gson.fromJson<VideoProject>(it.toJsonString(), type)
                                }
                            } catch (e1: CancellationException) {
                                throw e1
                            } catch (e1: Throwable) {
                                error(Exception("$type cannot be deserialized from $string", e1))
                                null
                            }
                        } else {
                            error(Exception("$type cannot be deserialized from $string", e))
                            null
                        }
                    }
                } else {
                    null
                }
            } catch (e: Throwable) {
                // This outer catch also covers the preferences read, and it too lets cancellation
                // through.
                if (e is CancellationException)
                    throw e
                logThrowable(6, e)
                null
            }

            // Without playable parts, skip the first page
            val hasNoPlayableParts = project?.parts?.none { it.isPlayable } ?: false

            return if (hasNoPlayableParts) maxOf(savedPageIndex, 1) else savedPageIndex
        }

    override fun rebuildPages() {
        // Add order sets the positions 0, 1 and 2, and the minimum of 1 in lastPageIndex depends
        // on AUDIO_PARTS being at position 0.
        addPage(Screen.AUDIO_PARTS, R.string.currently_added, contentDescription = audioPicker.button.currentlyAdded.key)
        addPage(Screen.DEVICE_AUDIO_PICKER, R.string.gallery, contentDescription = audioPicker.button.gallery.key)
        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, contentDescription = audioPicker.button.more.key)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        if (page == Screen.AUDIO_PARTS)
            pageFragment.ensureArguments().putString("argProjectId", arguments?.getString("argProjectId"))

        // Each page gets this flag; it is false when this fragment has no arguments or no such
        // key.
        pageFragment.ensureArguments().putBoolean("argDisableOnlineOptions", arguments?.getBoolean("argDisableOnlineOptions") == true)
    }

    /**
     * Subclassing TypeToken keeps the VideoProject type available to Gson at runtime.
     */
    private class VideoProjectToken : TypeToken<VideoProject>()
}
