/*
 * Base class for ExportActivity, a RecyclerActivity over ProjectPage items, that injects through
 * ExportActivityInjector once, when a context first becomes available.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_ExportActivity extends RecyclerActivity<com.dorderio.app.model.ProjectPage> {

  public boolean injected = false;

  public Hilt_ExportActivity() {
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
      // Set before the injection so later calls, whether from another context event or from
      // elsewhere, skip it.
      injected = true;
      ((ExportActivityInjector) generatedComponent()).inject((ExportActivity) this);
    }
  }
}
