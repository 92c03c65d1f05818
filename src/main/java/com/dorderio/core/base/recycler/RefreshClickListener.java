/*
 * Click listener that calls onRefresh on the captured Recycler once per click, whichever view was
 * clicked.
 */
package com.dorderio.core.base.recycler;

import android.view.View;

public final class RefreshClickListener implements View.OnClickListener {
    public final Recycler recycler;

    public RefreshClickListener(Recycler recycler) {
        this.recycler = recycler;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.recycler.onRefresh();
    }
}
