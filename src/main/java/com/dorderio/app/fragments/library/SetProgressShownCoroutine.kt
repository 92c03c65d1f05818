package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import android.view.View
import com.dorderio.core.base.animateFadeIn
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.setViewVisibility
import kotlinx.coroutines.delay

/**
 * Updates the progress, placeholder, empty state and retry views. When progress is shown with a delay,
 * the progress view only appears after 3 seconds, if progress is still enabled and the fragment view is active.
 */
internal suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.PlaceholdersViewHolder.setProgressShownCoroutine(
    shown: Boolean,
    fragment: BrandKitElementsWithPlaceholders<T>,
    delayed: Boolean
) {
    setProgressVisible(shown)
    placeholderContainer.visibility = if (hidden) View.GONE else View.VISIBLE

    // INVISIBLE rather than GONE keeps the empty state's layout space while progress shows or the
    // holder is detached.
    emptyStateView?.visibility =
        if (hidden)
            View.GONE
        else if (!shown && isAttached() && fragment.showEmptyStates && isEmptyStateEnabled)
            View.VISIBLE
        else
            View.INVISIBLE

    // Retry is offered only when idle, attached and not suppressed, so it never competes with the
    // progress view.
    retryView.visibility = if (suppressed || shown || !isAttached()) View.GONE else View.VISIBLE

    if (!shown || !delayed) {
        progressView.setViewVisibility(if (shown) View.VISIBLE else View.GONE)
    } else {
        // Short loads finish within the wait and never flash the progress view.
        delay(3000)

        // State may change during the wait, so progress and the fragment view are checked again
        // before showing.
        if (isProgressEnabled && fragment.hasActiveView()) {
            progressView.animateFadeIn()
            progressView.setViewVisibility(View.VISIBLE)
        }
    }
}
