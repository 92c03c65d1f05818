/*
 * Stateless click listener that forwards each clicked view to PageOrder.onViewClicked.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class PageOrderClickHandler implements View.OnClickListener {
    public PageOrderClickHandler() {}

    @Override
    public final void onClick(View view) {
        PageOrder.onViewClicked(view);
    }

    public PageOrderClickHandler(int i) {}
}
