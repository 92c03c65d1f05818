/*
 * Preference click listener that passes its action and the clicked preference to
 * ToolbarPreferenceActivity.onPreferenceClicked. It always returns true, which tells the framework
 * the click was handled.
 */
package com.dorderio.core.activity;

import androidx.preference.Preference;

import kotlin.jvm.functions.Function0;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final Function0 action;

    public PreferenceClickListener(Function0 action) {
        this.action = action;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        ToolbarPreferenceActivity.onPreferenceClicked(this.action, preference);
        return true;
    }
}
