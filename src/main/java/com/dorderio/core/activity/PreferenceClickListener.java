package com.dorderio.core.activity;

import androidx.preference.Preference;

import yb.a_2;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final a_2 action;

    /**
     * The action is passed unchanged to ToolbarPreferenceActivity.onPreferenceClicked on each
     * click.
     */
    public PreferenceClickListener(a_2 action) {
        this.action = action;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        ToolbarPreferenceActivity.onPreferenceClicked(this.action, preference);
        // Returning true reports the click as handled.
        return true;
    }
}
