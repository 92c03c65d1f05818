/*
 * A generic base over RecyclerActivity<T> that injects FormatSelectionActivity through its entry
 * point the first time a context is available.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_FormatSelectionActivity<T> extends RecyclerActivity<T> {

  public boolean injected = false;

  public Hilt_FormatSelectionActivity() {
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
    // The injected flag makes repeated calls do nothing; this object must really be a
    // FormatSelectionActivity, or the cast below throws.
    if (!injected) {
      injected = true;
      ((FormatSelectionActivityInjector) generatedComponent()).inject((FormatSelectionActivity) this);
    }
  }
}
