/*
 * Stateless click listener that forwards each clicked view to SimpleEditor.onHideLayersClicked.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class SimpleEditorClickHandler implements View.OnClickListener {
    public SimpleEditorClickHandler() {}

    @Override
    public final void onClick(View view) {
        SimpleEditor.onHideLayersClicked(view);
    }

    public SimpleEditorClickHandler(int i) {}
}
