package com.dorderio.app;

import android.app.Application;

import androidx.annotation.CallSuper;

/**
 * Application base that builds the app-wide component and injects the Dorderio application before
 * its own startup runs.
 */
public abstract class Hilt_Dorderio extends Application implements e8.d_2 {
  public Hilt_Dorderio() {}

  /**
   * The component is built inside get(), not while this field is initialised, and this application
   * is passed in as its context module.
   */
  public final w7.d_2 componentManager =
      new w7.d_2(
          new w7.f_2() {
            @Override
            public Object get() {
              DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
              builder.applicationContextModule = new y7.c_2(Hilt_Dorderio.this);
              return builder.build();
            }
          });

  public final w7.d_2 getComponentManager() {
    return componentManager;
  }

  public boolean injected = false;

  public void inject() {
    if (!injected) {
      injected = true;

      ((DorderioInjector) componentManager.z6()).injectDorderio((Dorderio) this);
    }
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before super.onCreate, so injected fields are set before any base startup
    // code. The flag makes any later call do nothing.
    inject();
    super.onCreate();
  }

  @Override
  public e8.c_2 s9() {
    return componentManager;
  }

  @Override
  public final Object z6() {
    return getComponentManager().z6();
  }
}
