/*
 * A ContainerActivity base for PageOrderActivity whose inject body runs once per instance, set off
 * by the first context-available event.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_PageOrderActivity extends ContainerActivity {

  public boolean injected = false;

  public Hilt_PageOrderActivity() {
    super();
    // Registered here, before onCreate, so that inject is reached during creation.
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
      PageOrderActivityInjector injector = (PageOrderActivityInjector) generatedComponent();
      PageOrderActivity activity = (PageOrderActivity) this;
      // Calling getClass throws NullPointerException when the component is null; this is the only
      // failure apart from the two casts.
      injector.getClass();
    }
  }
}
