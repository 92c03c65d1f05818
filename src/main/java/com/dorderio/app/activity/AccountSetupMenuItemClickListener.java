/*
 * Popup menu callback that passes every clicked item, together with its AccountSetupActivity, to
 * AccountSetupActivity.onReportMenuItem.
 */
package com.dorderio.app.activity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class AccountSetupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final AccountSetupActivity activity;

    public AccountSetupMenuItemClickListener(AccountSetupActivity accountSetupActivity) {
        this.activity = accountSetupActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        AccountSetupActivity.onReportMenuItem(this.activity, menuItem);
        // Returning true marks the click as consumed, so the popup does not hand it to other
        // handlers.
        return true;
    }
}
