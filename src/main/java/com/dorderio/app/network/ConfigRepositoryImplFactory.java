package com.dorderio.app.network;

import android.content.SharedPreferences;

import com.dorderio.app.network.model.CacheFile;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import hb.c_2;

/**
 * Dagger factory for the singleton ConfigRepositoryImpl, which is built from five providers
 * including a cache file and shared preferences.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class ConfigRepositoryImplFactory implements Factory<ConfigRepositoryImpl> {
  public final c_2<CacheFile> cacheFileProvider;

  public final c_2<ApiService> sessionProvider;

  public final c_2<CoroutineDispatchers> settingsProvider;

  public final c_2<ConfigRepositoryProperties> prefsProvider;

  public final c_2<SharedPreferences> preferences;

  public ConfigRepositoryImplFactory(c_2<CacheFile> cacheFileProvider,
      c_2<ApiService> sessionProvider, c_2<CoroutineDispatchers> settingsProvider,
      c_2<ConfigRepositoryProperties> prefsProvider,
      c_2<SharedPreferences> preferences) {
    this.cacheFileProvider = cacheFileProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
    this.prefsProvider = prefsProvider;
    this.preferences = preferences;
  }

  @Override
  public ConfigRepositoryImpl get() {
    // Providers are resolved in constructor order; reordering them would mismatch
    // ConfigRepositoryImpl's parameter types only where the types happen to coincide.
    return newInstance(cacheFileProvider.get(), sessionProvider.get(), settingsProvider.get(), prefsProvider.get(), preferences.get());
  }

  public static ConfigRepositoryImplFactory create(c_2<CacheFile> cacheFileProvider,
      c_2<ApiService> sessionProvider, c_2<CoroutineDispatchers> settingsProvider,
      c_2<ConfigRepositoryProperties> prefsProvider,
      c_2<SharedPreferences> preferences) {
    return new ConfigRepositoryImplFactory(cacheFileProvider, sessionProvider, settingsProvider, prefsProvider, preferences);
  }

  /**
   * Static builder used by generated code. The argument order must stay cache file, API service,
   * dispatchers, properties, preferences.
   */
  public static ConfigRepositoryImpl newInstance(CacheFile cacheFile, ApiService session,
      CoroutineDispatchers settings, ConfigRepositoryProperties prefs, SharedPreferences preferences) {
    return new ConfigRepositoryImpl(cacheFile, session, settings, prefs, preferences);
  }
}
