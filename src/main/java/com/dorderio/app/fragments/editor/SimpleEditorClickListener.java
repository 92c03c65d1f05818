/*
 * Click listener that passes the clicked view to SimpleEditor.onUndo. It holds no state of its
 * own.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class SimpleEditorClickListener implements View.OnClickListener { public SimpleEditorClickListener() {} @Override public final void onClick(View view) { SimpleEditor.onUndo(view); } public SimpleEditorClickListener(int i) {} }
