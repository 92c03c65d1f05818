/*
 * Forwards every touch event to UpgradeActivity.handleSecondaryTouch.
 */
package com.dorderio.app.activity;

import android.view.MotionEvent;
import android.view.View;

public final class UpgradeActivityTouchListener2 implements View.OnTouchListener {
    public UpgradeActivityTouchListener2() {}

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        UpgradeActivity.handleSecondaryTouch(view, motionEvent);
        // Returning true marks the event as consumed, so the view's own onTouchEvent handling does
        // not run.
        return true;
    }

    public UpgradeActivityTouchListener2(int i) {}
}
