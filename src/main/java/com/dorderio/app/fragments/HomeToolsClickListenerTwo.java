/*
 * Click listener that hands the clicked View to HomeTools.onConvertFilesClick, so that static
 * handler can act as a View.OnClickListener.
 */
package com.dorderio.app.fragments;

import android.view.View;

public final class HomeToolsClickListenerTwo implements View.OnClickListener {
    public HomeToolsClickListenerTwo() {}

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HomeTools.onConvertFilesClick(view);
    }

    public HomeToolsClickListenerTwo(int i10) {}
}
