/*
 * Stateless click listener that hands the clicked view to
 * OnlinePhotoPicker.EmptyFilteredResultsViewHolder.onEmptyStateClick.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

public final class OnEmptyStateClickListener implements View.OnClickListener {
    public OnEmptyStateClickListener() {}

    @Override
    public final void onClick(View v) {
        OnlinePhotoPicker.EmptyFilteredResultsViewHolder.onEmptyStateClick(v);
    }

    public OnEmptyStateClickListener(int i) {}
}
