/*
 * Popup menu callback that passes every clicked item, together with its
 * TemplateAutomationActivity, to TemplateAutomationActivity.onReportMenuItem.
 */
package com.dorderio.app.activity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class TemplateAutomationMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final TemplateAutomationActivity activity;

    public TemplateAutomationMenuItemClickListener(TemplateAutomationActivity templateAutomationActivity) {
        this.activity = templateAutomationActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        TemplateAutomationActivity.onReportMenuItem(this.activity, menuItem);
        // Returning true marks the click as consumed, so the popup does not hand it to other
        // handlers.
        return true;
    }
}
