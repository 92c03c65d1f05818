/*
 * Stateless click listener that forwards the clicked view to
 * TemplatesOverview.ToolsViewHolder.onRemoveBackgroundTap and does nothing else.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

public final class RemoveBackgroundTapListener implements View.OnClickListener {
    public RemoveBackgroundTapListener() {}

    @Override
    public final void onClick(View v) {
        TemplatesOverview.ToolsViewHolder.onRemoveBackgroundTap(v);
    }

    public RemoveBackgroundTapListener(int i) {}
}
