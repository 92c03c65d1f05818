/*
 * Touch listener that forwards every event on a view, with its UpgradeActivity, to
 * UpgradeActivity.onPaymentMethodTouchListener.
 */
package com.dorderio.app.activity;

import android.view.MotionEvent;
import android.view.View;

public final class UpgradeActivityTouchListener implements View.OnTouchListener {
    public final UpgradeActivity activity;

    public UpgradeActivityTouchListener(UpgradeActivity upgradeActivity) {
        this.activity = upgradeActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        UpgradeActivity.onPaymentMethodTouchListener(this.activity, view, motionEvent);
        // Returning true consumes the touch, so the view's own touch handling does not run.
        return true;
    }
}
