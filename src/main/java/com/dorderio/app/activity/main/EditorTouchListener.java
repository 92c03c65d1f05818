/*
 * Touch listener bound to an EditorActivity that hands every touch, along with its view and event,
 * to EditorActivity.onCreate$lambda$0.
 */
package com.dorderio.app.activity.main;

import android.view.MotionEvent;
import android.view.View;

public final class EditorTouchListener implements View.OnTouchListener {
    public final EditorActivity activity;

    public EditorTouchListener(EditorActivity editorActivity) {
        this.activity = editorActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        EditorActivity.onCreate$lambda$0(this.activity, view, motionEvent);
        // Returning false means the event is not consumed, so the view still receives it.
        return false;
    }
}
