package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.sharpPictureOrNull as toPictureOrNull
import com.dorderio.businesscards.R
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.runIfAlive
import com.dorderio.core.util.showToastResFromFragment
import com.pixplicity.sharp.Sharp
import java.io.File

/**
 * Parses [file] as SVG and, if the picker is still around, either selects it as an asset
 * or shows an error when the file could not be parsed.
 */
suspend fun fetchSvgInto(
    file: File,
    holder: WeakRefHolder<MediaSourcePicker>
) {
    val pov = Sharp.loadFile(file).toPictureOrNull()

    // Both branches go through runIfAlive, so nothing runs after the picker is gone. The toast
    // shows only if a progress dialog was actually dismissed.
    if (pov == null) runIfAlive(holder) { if (dismissProgressDialog()) showToastResFromFragment(R.string.we_could_not_process_your_request_at_this_time) }
    else runIfAlive(holder) {
        // Selection happens only when the progress dialog was still open and got dismissed.
        if (dismissProgressDialog()) {
            selectMedia(
                Media(Media.typeAsset).apply {
                    selected = true
                    confirmedExtension = "svg"
                    // The file name serves as asset id, while the full path serves as both media
                    // id and URL.
                    assetId = file.name
                    epochDate = file.lastModified()
                    mediaId = file.path
                    fileUrl = file.path
                }
            )
        }
    }
}
