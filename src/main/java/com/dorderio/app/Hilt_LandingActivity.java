/*
 * Injects a LandingActivity when its context becomes available by casting the activity component
 * to LandingActivityInjector, which ActivityComponent implements. The injected flag makes repeat
 * calls return without injecting.
 */
package com.dorderio.app;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.TourActivity;

public abstract class Hilt_LandingActivity extends TourActivity {
  public Hilt_LandingActivity() {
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
      ((LandingActivityInjector) generatedComponent()).inject((LandingActivity) this);
    }
  }
}
