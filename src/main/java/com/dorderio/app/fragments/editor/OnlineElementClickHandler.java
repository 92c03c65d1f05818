/*
 * Stateless click listener that forwards each clicked view to
 * OnlineElementPicker.EmptyFilteredResultsViewHolder.onButtonClicked, so one instance can serve
 * many views.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class OnlineElementClickHandler implements View.OnClickListener {
    public OnlineElementClickHandler() {}

    @Override
    public final void onClick(View view) {
        OnlineElementPicker.EmptyFilteredResultsViewHolder.onButtonClicked(view);
    }

    public OnlineElementClickHandler(int i) {}
}
