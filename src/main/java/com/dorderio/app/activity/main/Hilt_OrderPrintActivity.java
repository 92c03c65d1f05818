/*
 * A ToolbarActivity base for OrderPrintActivity; a listener registered at construction calls
 * inject, which injects through OrderPrintActivityInjector only on its first run.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ToolbarActivity;

public abstract class Hilt_OrderPrintActivity extends ToolbarActivity {

  public boolean injected = false;

  public Hilt_OrderPrintActivity() {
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
    // Guard so that the body of inject runs once per activity instance, however many times it is
    // called.
    if (!injected) {
      injected = true;
      ((OrderPrintActivityInjector) generatedComponent()).inject((OrderPrintActivity) this);
    }
  }
}
