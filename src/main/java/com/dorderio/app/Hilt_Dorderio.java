/*
 * The supplier builds the component only when the manager first needs it. All four accessors reach
 * the same manager, so inject and any other caller share one component.
 */
package com.dorderio.app;

import android.app.Application;

import androidx.annotation.CallSuper;

/**
 * Application base that builds the app-wide component and injects the Dorderio application before
 * its own startup runs.
 */
public abstract class Hilt_Dorderio extends Application implements dagger.hilt.internal.GeneratedComponentManagerHolder {
  public Hilt_Dorderio() {}

  public final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager =
      new dagger.hilt.android.internal.managers.ApplicationComponentManager(
          new dagger.hilt.android.internal.managers.ComponentSupplier() {
            @Override
            public Object get() {
              DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
              // Giving the builder the application as its context module is how
              // application-context bindings resolve to this instance.
              builder.applicationContextModule = new dagger.hilt.android.internal.modules.ApplicationContextModule(Hilt_Dorderio.this);
              return builder.build();
            }
          });

  public final dagger.hilt.android.internal.managers.ApplicationComponentManager getComponentManager() {
    return componentManager;
  }

  public boolean injected = false;

  public void inject() {
    // Later calls return without injecting, so the fields are filled at most once.
    if (!injected) {
      injected = true;

      ((DorderioInjector) componentManager.generatedComponent()).injectDorderio((Dorderio) this);
    }
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so the injected fields are already set when the rest
    // of startup runs.
    inject();
    super.onCreate();
  }

  @Override
  public dagger.hilt.internal.GeneratedComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }
}
