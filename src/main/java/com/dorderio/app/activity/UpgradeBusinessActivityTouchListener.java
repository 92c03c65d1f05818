/*
 * Touch listener that forwards every event on a view, with its UpgradeBusinessActivity, to
 * UpgradeBusinessActivity.onPaymentSpinnerTouched.
 */
package com.dorderio.app.activity;

import android.view.MotionEvent;
import android.view.View;

public final class UpgradeBusinessActivityTouchListener implements View.OnTouchListener {
    public final UpgradeBusinessActivity activity;

    public UpgradeBusinessActivityTouchListener(UpgradeBusinessActivity upgradeBusinessActivity) {
        this.activity = upgradeBusinessActivity;
    }

    @Override
    public final boolean onTouch(View it, MotionEvent motionEvent) {
        UpgradeBusinessActivity.onPaymentSpinnerTouched(this.activity, it, motionEvent);
        // Returning true consumes the touch, so the view's own touch handling does not run.
        return true;
    }
}
