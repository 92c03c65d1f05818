/*
 * A ToolbarPreferenceActivity base for SettingsActivity that injects it through
 * SettingsActivityInjector once a context becomes available, at most once per instance.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ToolbarPreferenceActivity;

public abstract class Hilt_SettingsActivity extends ToolbarPreferenceActivity {

  public boolean injected = false;

  public Hilt_SettingsActivity() {
    super();
    // Attached in the constructor so that injection happens as part of the activity's creation.
    registerContextListener();
  }

  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  public void inject() {
    if (!injected) {
      injected = true;
      ((SettingsActivityInjector) generatedComponent()).inject((SettingsActivity) this);
    }
  }
}
