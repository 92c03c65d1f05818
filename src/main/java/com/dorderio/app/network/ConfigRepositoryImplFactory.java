/*
 * Builds ConfigRepositoryImpl instances for Dagger from five providers: a CacheFile, an
 * ApiService, CoroutineDispatchers, ConfigRepositoryProperties and SharedPreferences. create
 * stores the providers; get() reads each once and passes the values to newInstance, which calls
 * the constructor in the same order.
 */
package com.dorderio.app.network;

import android.content.SharedPreferences;

import com.dorderio.app.network.model.CacheFile;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class ConfigRepositoryImplFactory implements Factory<ConfigRepositoryImpl> {
  public final Provider<CacheFile> cacheFileProvider;

  /**
   * Supplies the ApiService passed as the second constructor argument.
   */
  public final Provider<ApiService> sessionProvider;

  public final Provider<CoroutineDispatchers> settingsProvider;

  /**
   * Supplies ConfigRepositoryProperties, passed fourth, just before the SharedPreferences.
   */
  public final Provider<ConfigRepositoryProperties> prefsProvider;

  public final Provider<SharedPreferences> preferences;

  public ConfigRepositoryImplFactory(Provider<CacheFile> cacheFileProvider,
      Provider<ApiService> sessionProvider, Provider<CoroutineDispatchers> settingsProvider,
      Provider<ConfigRepositoryProperties> prefsProvider,
      Provider<SharedPreferences> preferences) {
    this.cacheFileProvider = cacheFileProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
    this.prefsProvider = prefsProvider;
    this.preferences = preferences;
  }

  /**
   * Every call asks all five providers again and returns a new ConfigRepositoryImpl; no caching
   * for the Singleton scope named in the metadata happens in this method.
   */
  @Override
  public ConfigRepositoryImpl get() {
    return newInstance(cacheFileProvider.get(), sessionProvider.get(), settingsProvider.get(), prefsProvider.get(), preferences.get());
  }

  public static ConfigRepositoryImplFactory create(Provider<CacheFile> cacheFileProvider,
      Provider<ApiService> sessionProvider, Provider<CoroutineDispatchers> settingsProvider,
      Provider<ConfigRepositoryProperties> prefsProvider,
      Provider<SharedPreferences> preferences) {
    return new ConfigRepositoryImplFactory(cacheFileProvider, sessionProvider, settingsProvider, prefsProvider, preferences);
  }

  /**
   * Takes dependencies that are already resolved, so code outside Dagger can build an instance
   * directly with the same argument order.
   */
  public static ConfigRepositoryImpl newInstance(CacheFile cacheFile, ApiService session,
      CoroutineDispatchers settings, ConfigRepositoryProperties prefs, SharedPreferences preferences) {
    return new ConfigRepositoryImpl(cacheFile, session, settings, prefs, preferences);
  }
}
