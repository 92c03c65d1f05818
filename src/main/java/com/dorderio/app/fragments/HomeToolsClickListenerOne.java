/*
 * Click listener that hands the clicked View to HomeTools.onDigitalCardClick, so that static
 * handler can act as a View.OnClickListener.
 */
package com.dorderio.app.fragments;

import android.view.View;

public final class HomeToolsClickListenerOne implements View.OnClickListener {
    public HomeToolsClickListenerOne() {}

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HomeTools.onDigitalCardClick(view);
    }

    public HomeToolsClickListenerOne(int i10) {}
}
