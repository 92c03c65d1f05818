package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.TextView
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import java.io.File
import kotlinx.coroutines.withContext

class VideoParts {

    interface Part

    abstract class BaseViewHolder(
            itemView: View
    ) : RecyclerItemHolder<Part>(itemView) {
        private val errorView: View? by bindOptional(R.id.vError)
        private val titleOf: TextView by bind(R.id.tvName)

        /**
         * Shows the name of a missing file, as long as the holder is still at [position].
         */
        private suspend fun showFileName(position: Int, file: File) {
            // A holder is reused while scrolling, so if it now shows a different item the check is
            // skipped rather than marking the wrong row.
            if (position != adjustedPosition) return

            // The existence check touches the file system, so it runs off the main thread; only
            // the view updates happen after returning.
            if (withContext(backgroundDispatcher()) { !file.exists() }) {
                errorView?.visibility = View.VISIBLE
                titleOf.text = file.name
            }
        }
    }

    class VideoOrImageViewHolder(
            itemView: View
    ) : BaseViewHolder(itemView) {

        /**
         * Also checks existence on the background dispatcher, returning true when the file is
         * present.
         */
        private suspend fun existingFile(file: File) = file.run { withContext(backgroundDispatcher()) { exists() } }

    }
}
