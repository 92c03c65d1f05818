package com.dorderio.app.fragments.editor

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * Loads [uri] into [view]; [target] tags the request so it can be cancelled with its holder, and
 * [callback] learns whether the image loaded.
 */
fun <T> Recycler<T>.loadImage(
    uri: String?,
    view: ImageView,
    target: Any?,
    modification: Recycler<*>.(RequestCreator) -> Unit,
    callback: ((Boolean) -> Unit)? = null
) = loadImage(uri, view, tag = target, modification = modification, callback = callback?.let { { _: Recycler<T>, loaded: Boolean -> it(loaded) } })

/** Loads [uri] into [view], for an image shown outside the list. */
fun <T> Recycler<T>.loadImageInto(uri: String?, view: ImageView, modification: Recycler<*>.(RequestCreator) -> Unit) =
    loadImage(uri, view, tag = null, modification = modification, callback = null)
