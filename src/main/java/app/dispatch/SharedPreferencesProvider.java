/*
 * Dagger factory for the singleton SharedPreferences: get fetches the application Context and
 * passes it with the stored CoreModule to the static providePreferences, which asks the module for
 * the preferences built from that context.
 */
package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata({"javax.inject.Named",
    "dagger.hilt.android.qualifiers.ApplicationContext"})
@ScopeMetadata("javax.inject.Singleton")
public final class SharedPreferencesProvider implements Factory<SharedPreferences> {
  public final CoreModule module;

  // Supplies the Context marked with the ApplicationContext qualifier in the metadata.
  public final Provider<Context> contextProvider;

  public SharedPreferencesProvider(CoreModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static SharedPreferencesProvider create(CoreModule module, Provider<Context> contextProvider) {
    return new SharedPreferencesProvider(module, contextProvider);
  }

  // Preconditions.checkNotNullFromProvides checks the preferences before they are returned, so a null from the module fails here.
  public static SharedPreferences providePreferences(CoreModule instance, Context context) {
    SharedPreferences preferences = instance.providePreferences(context);
    Preconditions.checkNotNullFromProvides(preferences);
    return preferences;
  }

  @Override
  public SharedPreferences get() {
    // A Context is requested again on each call; whether the same preferences object comes back is
    // up to the module.
    return providePreferences(module, contextProvider.get());
  }
}
