/*
 * Long-click listener that keeps the view given at construction and passes it, with the view
 * actually long-clicked, to MainActivity.handlePageSwipe$lambda$13.
 */
package com.dorderio.app.activity.main;

import android.view.View;

public final class ViewLongClickListener implements View.OnLongClickListener {
    public final View $aiCreditsActionView;

    public ViewLongClickListener(View view) {
        this.$aiCreditsActionView = view;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        MainActivity.handlePageSwipe$lambda$13(this.$aiCreditsActionView, view);
        // Returning true marks the long click as consumed, so Android does no further long-click
        // handling for it.
        return true;
    }
}
