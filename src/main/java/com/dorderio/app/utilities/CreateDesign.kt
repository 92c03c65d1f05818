package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Licenseable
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
    lifecycleScope.launch {
        createDesignWithMedia(designRepository, sizeRepository, media, isPushedFromBackRemover)
    }
}

/**
 * As [createDesign], waiting until the design is created and opened; false when it could not be created.
 * [removeBackground] opens it for the background remover.
 */
suspend fun Fragment.createDesignWithMedia(
    designRepository: DesignRepository,
    sizeRepository: SizeRepository,
    media: Media,
    removeBackground: Boolean = false
): Boolean {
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

    val response = designRepository.createBlankDesign(
        preferredSizeUnit = "px",
        designSize = Size(width, height),
        folderId = 0L
    )
    val project = response?.result?.let { parseProject(it) }

    if (project == null)
        context?.supportOnFailure("Create design from image")
    else
        openDesignEditor(project.id, project, 0L, removeBackground, media.thumbUrl, media, mediaSize)
    return project != null
}

/**
 * Opens the image [item] in a new design: the image at [url] (the item's own when null), sized [imageSize] when it is
 * known, else as the item says. [backRemoverFlow] opens it for the background remover. False when the design could
 * not be created.
 */
suspend fun Fragment.loadImageItem(
    designRepository: DesignRepository,
    sizeRepository: SizeRepository,
    item: Licenseable,
    url: String?,
    imageSize: Size?,
    backRemoverFlow: Boolean = false
): Boolean {
    val media = item as? Media ?: Media(Media.typeOnlineUrl).apply {
        copyLicenseDataFrom(item)
        this.url = item.url
        thumbUrl = item.thumbUrl
    }
    if (url != null) media.url = url
    if (imageSize != null) media.size = imageSize.copy()
    return createDesignWithMedia(designRepository, sizeRepository, media, backRemoverFlow)
}
