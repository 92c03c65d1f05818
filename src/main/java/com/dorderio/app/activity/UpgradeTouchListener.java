/*
 * Sends each touch event to UpgradeActivity.handleTouch and always reports it consumed, so the
 * view's default touch handling never runs.
 */
package com.dorderio.app.activity;

import android.view.MotionEvent;
import android.view.View;

public final class UpgradeTouchListener implements View.OnTouchListener {
    public UpgradeTouchListener() {}

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        UpgradeActivity.handleTouch(view, motionEvent);
        return true;
    }

    public UpgradeTouchListener(int i) {}
}
