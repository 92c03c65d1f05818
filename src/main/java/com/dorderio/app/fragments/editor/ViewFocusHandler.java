/*
 * Focus listener that passes each view and its new focus state to
 * OnlineSearchBox.OnlineSearchBoxDefaultImpls.hideKeyboardOnFocusLost.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class ViewFocusHandler implements View.OnFocusChangeListener {
    public ViewFocusHandler() {}

    @Override
    public final void onFocusChange(View view, boolean z) {
        OnlineSearchBox.OnlineSearchBoxDefaultImpls.hideKeyboardOnFocusLost(view, z);
    }

    public ViewFocusHandler(int i) {}
}
