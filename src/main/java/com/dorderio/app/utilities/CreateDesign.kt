package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Creates a blank design the pixel size of [media] and opens it in the editor with [media] as its content and
 * preview. When the pixel limits of [sizeRepository] are loaded, the size is scaled down to fit inside them, keeping
 * the aspect ratio. [isPushedFromBackRemover] tells the editor that the image comes from the background remover.
 * A failed creation offers to contact support.
 */
fun Fragment.createDesign(
    designRepository: DesignRepository,
    sizeRepository: SizeRepository,
    media: Media,
    isPushedFromBackRemover: Boolean
) {
    val mediaSize = media.size
    var width = mediaSize.width.toDouble()
    var height = mediaSize.height.toDouble()

    sizeRepository.getLimits().firstOrNull { it.unit == "px" }?.let { limit ->
        if (limit.maxWidth > 0.0 && limit.maxHeight > 0.0 && width > 0.0 && height > 0.0) {
            val scale = min(1.0, min(limit.maxWidth / width, limit.maxHeight / height))
            width *= scale
            height *= scale
        }
    }

    lifecycleScope.launch {
        val response = designRepository.createBlankDesign(
            preferredSizeUnit = "px",
            designSize = Size(width, height),
            folderId = 0L
        )
        val project = response?.result?.let { parseProject(it) }

        if (project == null)
            context?.supportOnFailure("Create design from image")
        else
            openDesignEditor(project.id, project, 0L, isPushedFromBackRemover, media.thumbUrl, media, mediaSize)
    }
}
