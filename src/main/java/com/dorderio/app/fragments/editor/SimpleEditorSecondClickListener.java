/*
 * Click listener that passes the clicked view to SimpleEditor.onRedo. It holds no state of its
 * own.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class SimpleEditorSecondClickListener implements View.OnClickListener { public SimpleEditorSecondClickListener() {} @Override public final void onClick(View view) { SimpleEditor.onRedo(view); } public SimpleEditorSecondClickListener(int i) {} }
