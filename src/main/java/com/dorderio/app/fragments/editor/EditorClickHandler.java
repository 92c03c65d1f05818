/*
 * Click listener that forwards each click, with its view, to PullOutTextEditor.onFontIconClicked.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class EditorClickHandler implements View.OnClickListener {
    public EditorClickHandler() {}

    @Override
    public final void onClick(View view) {
        PullOutTextEditor.onFontIconClicked(view);
    }

    public EditorClickHandler(int i) {}
}
