/*
 * Applies window insets to a view through ViewerActivity.updateInsets, then returns the same
 * insets object.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ViewerInsetsListener implements OnApplyWindowInsetsListener {
    public ViewerInsetsListener() {
    }

    public ViewerInsetsListener(int i) {
    }
    
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ViewerActivity.updateInsets(view, insets);
        // Returning the incoming insets unchanged means this listener neither consumes nor
        // replaces them for the rest of the dispatch.
        return insets;
    }
}
