/*
 * Base class for MainActivity, built on DrawerActivity, that requests injection through
 * MainActivityInjector when the activity's context first becomes available.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.DrawerActivity;

public abstract class Hilt_MainActivity extends DrawerActivity {

  public boolean injected = false;

  public Hilt_MainActivity() {
    super();
    // Must run in the constructor so the listener is in place before creation sends the context
    // event.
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
      ((MainActivityInjector) generatedComponent()).inject((MainActivity) this);
    }
  }
}
