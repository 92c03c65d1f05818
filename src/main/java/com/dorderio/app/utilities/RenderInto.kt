package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.core.util.into
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.load
import com.dorderio.core.util.withDispatcher
import com.squareup.picasso.RequestCreator
import java.io.File
import java.lang.ref.WeakReference
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows page [position] of a PDF project in [imageView]: a preview already rendered at [renderSize]
 * is loaded from the cache (the modification gets false), otherwise the page is rendered into the
 * cache first (the modification gets true). [isStillBound] drops the result once the view shows
 * another page.
 */
fun Context.loadPdfPage(
    project: Project, position: Int, imageView: ImageView,
    renderSize: RenderSize = RenderSize.MEDIUM,
    scope: CoroutineScope = (this as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main),
    progress: View? = null,
    isStillBound: (() -> Boolean)? = null,
    modification: ((RequestCreator, Boolean) -> Unit)? = null
) {
    val cache = File(File(cacheDir, "pdfPages"), "${project.id}_${position}_${renderSize.name.lowercase()}.jpg")
    if (cache.exists()) {
        cache.load().also { modification?.invoke(it, false) }.let { rc ->
            if (progress != null) rc.into(imageView, progress) else rc.into(imageView)
        }
        return
    }
    val context = applicationContext
    val targetRef = WeakReference(imageView)
    val progressRef = progress?.let { WeakReference(it) }
    scope.launch {
        renderInto(isStillBound, progressRef, cache, targetRef, project, false, context, renderSize, position, modification)
    }
}

// Renders the page to the cache file, then loads the cached image into the target if still relevant
private suspend fun renderInto(
    stillRelevant: (() -> Boolean)?, progressRef: WeakReference<View>?,
    cache: File, targetRef: WeakReference<ImageView>, project: Project, inViewer: Boolean, context: Context, size: RenderSize, page: Int,
    modification: ((RequestCreator, Boolean) -> Unit)?
) = withDispatcher(ioDispatcher) {
    // The render and file write run on the IO dispatcher; the loading below runs after it returns.
    renderPageToCache(project, inViewer, context, stillRelevant, cache, size, page)
}.let {
    // Checked again after rendering because the target may no longer want this page; a null check
    // means always load.
    if (stillRelevant == null || stillRelevant()) {
        if (progressRef != null) {
            // If the progress view was collected, nothing is loaded even though the target may
            // still exist.
            progressRef.get()?.let { progress ->
                cache.load().also { modification?.invoke(it, true) }.let { rc ->
                    targetRef.get()?.let { rc.into(it, progress) }
                }
            }
        } else {
            // The modification receives true here, as in the progress branch.
            cache.load().also { modification?.invoke(it, true) }.let { rc ->
                targetRef.get()?.let(rc::into)
            }
        }
    }
}
