/*
 * Injects EditProfileActivity through its Hilt entry point the first time a context becomes
 * available.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ToolbarActivity;

public abstract class Hilt_EditProfileActivity extends ToolbarActivity {

  public boolean injected = false;

  public Hilt_EditProfileActivity() {
    super();
    registerContextListener();
  }

  @Override
  public void inject() {
    if (!injected) {
      injected = true;
      ((EditProfileActivityInjector) generatedComponent()).inject((EditProfileActivity) this);
    }
  }

  /**
   * Called from the constructor; because it is final, no subclass can override it and have its
   * code run before the subclass's own fields are set.
   */
  public final void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }
}
