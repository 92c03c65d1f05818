/*
 * Touch listener bound to an EditorActivity that passes each touch, with its view and event, to
 * updateActions$lambda$58$lambda$57.
 */
package com.dorderio.app.activity.main;

import android.view.MotionEvent;
import android.view.View;

public final class EditorActionTouchListener implements View.OnTouchListener {
    public final EditorActivity activity;

    public EditorActionTouchListener(EditorActivity editorActivity) {
        this.activity = editorActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        EditorActivity.updateActions$lambda$58$lambda$57(this.activity, view, motionEvent);
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
