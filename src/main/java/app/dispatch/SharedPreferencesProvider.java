package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.r_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * Preferences are built from a Context qualified with ApplicationContext.
 */
@e_2
@v_2({"javax.inject.Named",
    "dagger.hilt.android.qualifiers.ApplicationContext"})
@w_2("javax.inject.Singleton")
public final class SharedPreferencesProvider implements h_2<SharedPreferences> {
  public final CoreModule module;

  public final c_2<Context> contextProvider;

  public SharedPreferencesProvider(CoreModule module, c_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static SharedPreferencesProvider create(CoreModule module, c_2<Context> contextProvider) {
    return new SharedPreferencesProvider(module, contextProvider);
  }

  // r_2.f checks the preferences before they are returned, so a null from the module fails here.
  public static SharedPreferences providePreferences(CoreModule instance, Context context) {
    SharedPreferences preferences = instance.providePreferences(context);
    r_2.f(preferences);
    return preferences;
  }

  @Override
  public SharedPreferences get() {
    return providePreferences(module, contextProvider.get());
  }
}
