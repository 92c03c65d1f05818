package com.dorderio.app.utilities.editor

import android.widget.SeekBar

/** Calls [onChange] with the new progress, and whether the user made the change, each time the bar moves. */
fun SeekBar.onSeekBarChange(onChange: (progress: Int, fromUser: Boolean) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress, fromUser)

        override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    })
}
