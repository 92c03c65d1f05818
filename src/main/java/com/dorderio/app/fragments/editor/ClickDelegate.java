/*
 * Click listener that forwards every click, with its view, to PullOutAnimations.onPageOrderClick.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    public ClickDelegate() {}

    @Override
    public final void onClick(View view) {
        PullOutAnimations.onPageOrderClick(view);
    }

    public ClickDelegate(int i) {}
}
