/*
 * On any click, opens a setting through UtilsKt.openSetting, using the SettingsActivity and item
 * view captured at construction.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import com.dorderio.app.utilities.UtilsKt;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity this$0;
    public final View $itemView;
    
    public SettingsClickListener(SettingsActivity $receiver, View itemView) {
        this.this$0 = $receiver;
        this.$itemView = itemView;
    }
    
    @Override
    public final void onClick(View view) {
        // The captured item view is passed on, not the view onClick receives.
        UtilsKt.openSetting(this.this$0, this.$itemView);
    }
}
