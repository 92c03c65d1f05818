package com.dorderio.core.base.recycler

import android.widget.ImageView
import com.squareup.picasso.RequestCreator

/**
 * Loads [path] into [view] for the holder [target], with [modification] applied to the request;
 * [callback] runs on [target] with whether the image loaded.
 */
fun <T, C : RecyclerItemHolder<T>> RecyclerItemHolder<T>.loadImage(
    path: String?,
    view: ImageView,
    target: C,
    modification: (Recycler<T>, RequestCreator) -> Unit,
    callback: C.(Boolean) -> Unit
) = loadImage(path, view, null, null, target, { request -> modification(this, request) }) { holder, loaded -> holder.callback(loaded) }
