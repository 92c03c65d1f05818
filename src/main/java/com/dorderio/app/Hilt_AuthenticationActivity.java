/*
 * Injects an AuthenticationActivity once its context becomes available by casting the activity
 * component to AuthenticationInjector. The injected flag turns every later inject call into a
 * no-op.
 */
package com.dorderio.app;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class Hilt_AuthenticationActivity extends LandingActivity {
  public Hilt_AuthenticationActivity() {
    registerContextListener();
  }

  public boolean injected = false;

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
      ((AuthenticationInjector) generatedComponent()).inject((AuthenticationActivity) this);
    }
  }
}
