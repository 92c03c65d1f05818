package com.dorderio.app.widget.stickerView

import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withScope

/** Runs [crop], then passes the held object to [andDo]. */
private suspend fun <T : Any> WeakRefHolder<T>.invalidateSuspending(crop: () -> Unit, andDo: (T) -> Unit) {
    // crop always runs first, before the held object is fetched, so andDo sees its effects.
    crop()
    withScope { target ->
        invalidateAndDo(target, andDo)
    }
}
