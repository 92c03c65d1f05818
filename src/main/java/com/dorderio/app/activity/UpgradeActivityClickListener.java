/*
 * Click listener that passes the clicked view to UpgradeActivity.toggleExpandableSectionListener
 * and keeps no state of its own.
 */
package com.dorderio.app.activity;

import android.view.View;

public final class UpgradeActivityClickListener implements View.OnClickListener {
    public UpgradeActivityClickListener() {}

    @Override
    public final void onClick(View it) {
        UpgradeActivity.toggleExpandableSectionListener(it);
    }

    public UpgradeActivityClickListener(int i) {}
}
