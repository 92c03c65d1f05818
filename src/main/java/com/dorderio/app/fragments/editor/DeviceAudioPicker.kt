/*
 * Lists the device's audio files and plays the file of the row bound as a playing row through one
 * shared MediaPlayer, driven by a MediaController anchored to the list. Binding a playing row
 * loads that row's file into the player and prepares it asynchronously. The prepared listener then
 * starts playback and shows the controller, but only while the fragment still has an active view.
 * currentFileUrl records which file the player holds, so rebinding the same row does not restart
 * it, and stopPlayback clears it when it resets the player. Listeners and the controller are wired
 * in onCreateView, and the player is released in onDestroy.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.Pager
import android.app.Activity
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.editor.fetchDeviceAudio
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.runOnMainThread
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.error
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.textString
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.LazyThreadSafetyMode

class DeviceAudioPicker : DevicePlayableMediaPicker() {

    override val screen = Screen.DEVICE_AUDIO_PICKER
    override val permissionRationaleRes = R.string.you_dont_seem_to_have_any_audio_files_on_your_device
    override val mediaTypeRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_audio_files
    override val permission = Permissions.MediaPermissions.audioPermission

    private var controller: MediaController? = null
    private var currentFileUrl: String? = null

    private val mediaPlayer = MediaPlayer()

    override fun select(item: Media, v: View?, position: Int) {
        // In the EDITOR_AUDIO flow, the enclosing Pager, if the parent is one, is switched to
        // AUDIO_PARTS before the base selection runs.
        if (flow == MediaPickingFlow.EDITOR_AUDIO) (parentFragment as? Pager)?.select(Screen.AUDIO_PARTS)

        super.select(item, v, position)
    }

    override fun Activity.loadMedia(): List<Media>? = fetchDeviceAudio()

    /**
     * View types -2 and -1 go to the base holders, 1 is the single playing row, and any other
     * value is a plain audio row; getLayoutResId below must keep the same mapping.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Media> = when (viewType) {
        -2, -1 -> super.createViewHolder(v, viewType)
        1 -> PlayingAudioViewHolder(v)
        else -> AudioViewHolder(v)
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        -2, -1 -> super.getLayoutResId(viewType)
        1 -> R.layout.item_audio_playing
        else -> R.layout.item_audio
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        audioPicker.audioList.gallery.set(recyclerView)

        recyclerView.setBottomPadding(dpToPixels(96).toInt())

        // MediaController.show() with no argument calls show(timeout) with a default, so the plain
        // show() in the prepared listener also stays up.
        controller = object : MediaController(activity) {
            override fun show(timeout: Int) {
                super.show(0) // Stay visible until hidden explicitly
            }
        }

        // On completion the player is rewound so the next start plays from the beginning, and
        // re-attaching playerControl makes the controller re-read its state.
        mediaPlayer.setOnCompletionListener { mp ->
            mp.seekTo(0)
            controller?.setMediaPlayer(playerControl)
        }

        mediaPlayer.setOnPreparedListener { mp ->
            if (hasActiveView()) {
                mp.start()
                controller?.isEnabled = true
                controller?.show()
            } else {
                stopPlayback()
            }
        }

        mediaPlayer.setOnErrorListener { _, what, extra ->
            error("Media player error: $what, $extra")
            stopPlayback(true)
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            true
        }

        controller!!.setMediaPlayer(playerControl)
        controller!!.setAnchorView(recyclerView)
    }

    override fun onDestroy() {
        // After release the player cannot be used again, so nothing may touch mediaPlayer after
        // this point.
        mediaPlayer.release()
        currentFileUrl = null
        super.onDestroy()
    }

    /**
     * A view that is not detached gets playback stopped and true returned; a detached one gets
     * false and playback continues.
     */
    override fun View.canStopPlayback(viewDetached: Boolean): Boolean {
        if (!viewDetached) {
            stopPlayback()
            return true
        }

        return false
    }

    /**
     * stop and reset return the player to the idle state so a new data source can be set. Errors,
     * such as stop on a player that is already idle, are logged and swallowed, and only a
     * cancellation is rethrown.
     */
    fun stopPlayback(): Boolean {
        try {
            mediaPlayer.run {
                stop()
                reset()
            }
            // Clearing this makes the next bind of a playing row load its file again, even if it
            // is the same file.
            currentFileUrl = null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t

            logThrowable(3, t)
        }

        return true
    }

    /**
     * The controller reads the player through this object: the fragment's own getCurrentPosition()
     * is the list position of Recycler.currentPosition, which would clash with the controller's.
     */
    private val playerControl = object : MediaController.MediaPlayerControl {
        override fun getCurrentPosition(): Int {
            return mediaPlayer.currentPosition
        }

        override fun getDuration(): Int {
            return mediaPlayer.duration
        }

        override fun isPlaying(): Boolean {
            return mediaPlayer.isPlaying
        }

        override fun pause() {
            mediaPlayer.pause()
        }

        override fun seekTo(pos: Int) {
            mediaPlayer.seekTo(pos)
        }

        override fun start() {
            mediaPlayer.start()
        }

        override fun canPause() = true
        override fun canSeekBackward() = true
        override fun canSeekForward() = true
        override fun getAudioSessionId() = 0
        override fun getBufferPercentage() = 0
    }

    inner class AudioViewHolder(v: View) : PlayableMediaViewHolder(v) {
        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }

        override fun bind(position: Int, item: Media) {
            // Shows only the part after the last separator, e.g. "/Music/a.mp3" becomes "a.mp3"; a
            // null fileUrl gives a null title.
            titleView.text = item.fileUrl?.substringAfterLast(File.separatorChar)

            if (item.hadPlaybackError())
                titleView.text = getStringWithArgs(R.string.s1_s2_in_brackets, titleView.textString(), getStringRes(R.string.unable_open_file))
        }
    }

    inner class PlayingAudioViewHolder(v: View) : PlayingMediaViewHolder(v) {
        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }

        override fun resetPlaybackView() {
            controller?.hide()
        }

        override fun bind(position: Int, item: Media) {
            titleView.text = item.fileUrl?.substringAfterLast(File.separatorChar)

            // Rebinding the row that already holds the player's file leaves playback untouched.
            if (item.fileUrl != currentFileUrl) {
                mediaPlayer.run {
                    try {
                        // setDataSource is only valid on an idle player, so it is reset first
                        // unless currentFileUrl is null.
                        if (currentFileUrl != null) reset()
                        setDataSource(item.fileUrl)
                        prepareAsync()
                        // Set only after prepareAsync succeeds, so a failed load is tried again on
                        // the next bind.
                        currentFileUrl = item.fileUrl
                        // The run block yields null on success or the caught throwable, which the
                        // let below logs and reports.
                        null
                    } catch (t: Throwable) {
                        if (t is CancellationException)
                            throw t
                        else
                            t
                    }
                }.let { t ->
                    t?.let<Throwable, Unit> {
                        logThrowable(6, it)

                        runOnMainThread {
                            showPlaybackError(position, item)
                        }
                    }
                }
            }
        }
    }
}
