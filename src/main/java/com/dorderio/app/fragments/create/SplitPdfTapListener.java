/*
 * Stateless click listener that passes the clicked view to
 * TemplatesOverview.ToolsViewHolder.onSplitPdfTap.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

public final class SplitPdfTapListener implements View.OnClickListener {
    public SplitPdfTapListener() {}

    @Override
    public final void onClick(View v) {
        TemplatesOverview.ToolsViewHolder.onSplitPdfTap(v);
    }

    public SplitPdfTapListener(int i) {}
}
