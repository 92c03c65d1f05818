/*
 * Base class for SchedulePostActivity, a RecyclerActivity over SocialTarget items, that responds
 * to the first context-available event by running inject a single time.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_SchedulePostActivity extends RecyclerActivity<com.dorderio.app.model.SocialTarget> {

  public boolean injected = false;

  public Hilt_SchedulePostActivity() {
    super();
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
      // Nothing is injected; only the component and the activity type are checked.
      SchedulePostActivityInjector injector = (SchedulePostActivityInjector) generatedComponent();
      // Kept only for its cast: a ClassCastException here means this object is not a
      // SchedulePostActivity.
      SchedulePostActivity activity = (SchedulePostActivity) this;
      // Throws NullPointerException if the component is null.
      injector.getClass();
    }
  }
}
