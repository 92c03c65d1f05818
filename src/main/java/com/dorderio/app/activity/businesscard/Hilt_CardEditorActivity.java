/*
 * Base class for CardEditorActivity that runs inject once a context is available, with the
 * injected flag making sure it runs only once.
 */
package com.dorderio.app.activity.businesscard;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_CardEditorActivity extends ContainerActivity {

  public boolean injected = false;

  public Hilt_CardEditorActivity() {
    super();
    // Registered in the constructor so the listener exists before the activity's creation sends
    // the context-available event.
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
      CardEditorActivityInjector injector = (CardEditorActivityInjector) generatedComponent();
      CardEditorActivity activity = (CardEditorActivity) this;
      // Dereferences the component, so a null component throws NullPointerException here.
      injector.getClass();
    }
  }
}
