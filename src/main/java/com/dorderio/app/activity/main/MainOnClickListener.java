/*
 * Routes every click to the static MainActivity.onFabPressed, passing along the clicked view.
 */
package com.dorderio.app.activity.main;

import android.view.View;

public final class MainOnClickListener implements View.OnClickListener {
    public MainOnClickListener() {
    }

    public MainOnClickListener(int i) {
    }
    
    @Override
    public final void onClick(View view) {
        MainActivity.onFabPressed(view);
    }
}
