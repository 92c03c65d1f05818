/*
 * Stateless click listener that hands the tapped view to
 * TemplatesOverview.ToolsViewHolder.onConvertFileTap.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

public final class ConvertFileTapListener implements View.OnClickListener {
    public ConvertFileTapListener() {}

    @Override
    public final void onClick(View v) {
        TemplatesOverview.ToolsViewHolder.onConvertFileTap(v);
    }

    public ConvertFileTapListener(int i) {}
}
