/*
 * Dagger factory that builds a SizeRepository from a SharedPreferences provider and an ApiService
 * provider. Each get resolves both providers and constructs a new repository through newInstance.
 * The Singleton scope and Named qualifier appear only as metadata, and this class caches nothing.
 */
package com.dorderio.app.model;

import android.content.SharedPreferences;

import com.dorderio.app.network.ApiService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class SizeRepositoryFactory implements Factory<SizeRepository> {
  public final Provider<SharedPreferences> sharedPreferencesProvider;

  public final Provider<ApiService> networkProvider;

  public SizeRepositoryFactory(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<ApiService> networkProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public SizeRepository get() {
    // SharedPreferences is resolved before ApiService, matching the SizeRepository constructor's
    // parameter order.
    return newInstance(sharedPreferencesProvider.get(), networkProvider.get());
  }

  /**
   * Only wraps the two providers; neither is resolved until get runs.
   */
  public static SizeRepositoryFactory create(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<ApiService> networkProvider) {
    return new SizeRepositoryFactory(sharedPreferencesProvider, networkProvider);
  }

  /**
   * Builds directly from resolved values, and get delegates here so both paths construct the
   * repository the same way.
   */
  public static SizeRepository newInstance(SharedPreferences sharedPreferences, ApiService network) {
    return new SizeRepository(sharedPreferences, network);
  }
}
