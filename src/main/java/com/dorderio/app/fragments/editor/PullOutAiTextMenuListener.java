/*
 * Popup menu listener that passes each clicked item, with the PullOutAiText captured at
 * construction, to PullOutAiText.onReportMenuItemSelected.
 */
package com.dorderio.app.fragments.editor;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class PullOutAiTextMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PullOutAiText pullOutAiText;

    public PullOutAiTextMenuListener(PullOutAiText pullOutAiText) {
        this.pullOutAiText = pullOutAiText;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        PullOutAiText.onReportMenuItemSelected(this.pullOutAiText, menuItem);
        // Returning true reports the click as consumed, whatever the handler did with it.
        return true;
    }
}
