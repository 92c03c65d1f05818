/*
 * Stateless click listener that passes the clicked view to
 * TemplatesOverview.ToolsViewHolder.onMergePdfTap.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

public final class MergePdfTapListener implements View.OnClickListener {
    public MergePdfTapListener() {}

    @Override
    public final void onClick(View v) {
        TemplatesOverview.ToolsViewHolder.onMergePdfTap(v);
    }

    public MergePdfTapListener(int i) {}
}
