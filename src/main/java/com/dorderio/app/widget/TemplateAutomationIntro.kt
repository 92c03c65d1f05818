/*
 * Shows an intro sheet with a looping video and two buttons. The try-now button posts a delayed
 * bus command to start template automation, then dismisses. The command carries the campaign id
 * from the arguments, the index and id extras, and the folder flag. The other button only
 * dismisses. Creating the fragment records in the default prefs that the intro was shown, and the
 * video starts on each resume and stops on each pause.
 */
package com.dorderio.app.widget

import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.base.getPackageName
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.stopVideoPlayback
import java.util.concurrent.CancellationException

class TemplateAutomationIntro : DialogScreenFragment() {

    companion object {
        const val FOLDER_ARG = "folder"
    }

    override val screenType: DialogScreenFragment.Type
        get() = DialogScreenFragment.Type.SHEET

    override val layoutId: Int
        get() = R.layout.dialog_template_automation_intro

    override val name: String = "TemplateAutomationIntro"

    /**
     * The view is nullable, so every video call uses a safe call and does nothing when the view is
     * absent.
     */
    val videoView: VideoView? by FragmentLazyView(this, R.id.vv, true)
    val tryNowButton: View by FragmentLazyView(this, R.id.bTryNow)
    private val dismissButton: View by FragmentLazyView(this, R.id.ivDismiss)

    override fun onViewCreated(savedInstanceState: Bundle?) {
        videoView?.apply {
            // setAudioFocusRequest exists only from API 26. AUDIOFOCUS_NONE makes the VideoView
            // play without requesting audio focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)

            // Looping is set on the MediaPlayer passed in once it is prepared.
            setOnPreparedListener { it.isLooping = true }
        }

        tryNowButton.setOnClickListener {
            // Missing arguments or a missing key both give false.
            val isFolder = arguments?.getBoolean(FOLDER_ARG) ?: false
            val cmd = BusEvent(
                "cmdStartTemplateAutomationActivity",
                arguments?.getString("argCampaignId"),
                indexExtra(),
                null,
                null,
                null,
                null,
                null,
                null,
                isFolder,
                idExtra()
            )
            cmd.postDelayed()

            dismiss()
        }

        dismissButton.setOnClickListener {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs in onCreate, so the flag is stored even when the user closes the sheet without
        // tapping try-now.
        getDefault().putBoolean2("prefsKeyAutoCreateIntroShown", true)
    }

    override fun onPause() {
        // Playback is stopped before the base pause handling runs.
        stopVideo()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        playIntroVideo()
    }

    /**
     * Returns null on success, or the caught throwable after logging it. CancellationException is
     * rethrown so that coroutine cancellation still propagates.
     */
    fun playIntroVideo(): Throwable? =
        try {
            videoView?.apply {
                setVideoURI(parseUri("android.resource://${getPackageName()}/2131886080"))
                start()
            }
            null
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
            e
        }

    /**
     * Returns null when the view is absent.
     */
    fun stopVideo() = videoView?.stopVideoPlayback()
}
