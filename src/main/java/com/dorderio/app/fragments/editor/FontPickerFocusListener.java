/*
 * Focus listener that passes each focus change, with the view and whether it gained focus, to
 * FontPicker.onSearchFocusChangedBridge.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class FontPickerFocusListener implements View.OnFocusChangeListener {
    public FontPickerFocusListener() {}

    @Override
    public final void onFocusChange(View view, boolean z) {
        FontPicker.onSearchFocusChangedBridge(view, z);
    }

    public FontPickerFocusListener(int i) {}
}
