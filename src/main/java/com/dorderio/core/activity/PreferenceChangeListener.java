/*
 * Preference change listener that forwards its callback, the preference and the new value to
 * ToolbarPreferenceActivity.onPreferenceChanged. It always returns true, so the framework accepts
 * and stores the new value.
 */
package com.dorderio.core.activity;

import androidx.preference.Preference;

import kotlin.jvm.functions.Function1;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final Function1 callback;

    public PreferenceChangeListener(Function1 callback) {
        this.callback = callback;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        ToolbarPreferenceActivity.onPreferenceChanged(this.callback, preference, obj);
        return true;
    }
}
