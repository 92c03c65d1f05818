/*
 * A click listener that forwards each clicked View to AllTemplates.AiHeaderViewHolder.onTryClick
 * and keeps no state of its own.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

public final class ViewClickHandler implements View.OnClickListener {
    public ViewClickHandler() {
    }

    @Override
    public final void onClick(View view) {
        AllTemplates.AiHeaderViewHolder.onTryClick(view);
    }

    public ViewClickHandler(int i) {
    }
}
