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
