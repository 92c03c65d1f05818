/*
 * Reacts to a loaded font file on a ToolbarActivity and shows nothing while the activity is not
 * active. A null or default typeface produces a toast asking for a TTF file. A file with the
 * extension "ttf" goes straight to useFontFile. Any other extension opens a confirmation alert
 * whose yes button calls useFontFile and whose no button calls cancelFontFile.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.toast
import java.io.File

class TtfFileHandler(
    private val typeface: Typeface?,
    private val extension: String,
    private val file: File,
    private val extras: Bundle
) : suspend (ToolbarActivity) -> Unit {
    override suspend fun invoke(activity: ToolbarActivity) {
        if (activity.isActive) {
            if (typeface == null || typeface == Typeface.DEFAULT) {
                activity.toast(R.string.please_select_a_ttf_file)
            } else {
                // The comparison is exact and case-sensitive, so "TTF" or "otf" goes through the
                // confirmation dialog instead.
                if (extension == "ttf") {
                    useFontFile(activity, file, extras)
                } else activity.alertCompat(R.string.is_this_really_a_font_q, R.string.attention) {
                    buildFontConfirmDialog(activity, file, extras, it)
                }.showAlert()
            }
        }
    }

    companion object {
        private fun buildFontConfirmDialog(
            activity: ToolbarActivity,
            file: File,
            extras: Bundle,
            builder: AlertBuilder<*>
        ) {
            // Both buttons act on the activity captured here, and yes passes the same file and
            // extras on to useFontFile.
            builder.positiveButton(R.string.yes) { useFontFile(activity, file, extras) }
            builder.negativeButton(R.string.no) { cancelFontFile(activity) }
        }
    }
}
