/*
 * Dagger factory that assembles a FormatsRepository from seven providers: an application Context,
 * CoroutineDispatchers, UserRepository, VersionedEndpointsRepository, SizeRepository, ApiService
 * and SharedPreferences. Each get call pulls one value from every provider and hands them to
 * newInstance, building a new repository each time. Although the Singleton scope is recorded in
 * the metadata, this class keeps no instance of its own. The QualifierMetadata lists the
 * ApplicationContext and Named qualifiers that mark some of these bindings.
 */
package com.dorderio.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderio.app.network.ApiService;
import com.dorderio.app.network.UserRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"
})
@DaggerGenerated
public final class FormatsRepositoryFactory implements Factory<FormatsRepository> {
  // The provider fields are final and set only by the constructor; none is checked for null here,
  // so a null provider throws NullPointerException only when get runs.
  public final Provider<Context> contextProvider;

  public final Provider<CoroutineDispatchers> configProvider;

  public final Provider<UserRepository> userRepositoryProvider;

  public final Provider<VersionedEndpointsRepository> versionedEndpointsProvider;

  public final Provider<SizeRepository> sizeRepositoryProvider;

  public final Provider<ApiService> networkProvider;

  public final Provider<SharedPreferences> sharedPreferencesProvider;

  public FormatsRepositoryFactory(Provider<Context> contextProvider,
      Provider<CoroutineDispatchers> configProvider, Provider<UserRepository> userRepositoryProvider,
      Provider<VersionedEndpointsRepository> versionedEndpointsProvider,
      Provider<SizeRepository> sizeRepositoryProvider, Provider<ApiService> networkProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.versionedEndpointsProvider = versionedEndpointsProvider;
    this.sizeRepositoryProvider = sizeRepositoryProvider;
    this.networkProvider = networkProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  // Each call reads every provider once, in the order of the FormatsRepository constructor
  // parameters, and builds a new repository from the results.
  @Override
  public FormatsRepository get() {
    return newInstance(contextProvider.get(), configProvider.get(), userRepositoryProvider.get(), versionedEndpointsProvider.get(), sizeRepositoryProvider.get(), networkProvider.get(), sharedPreferencesProvider.get());
  }

  // Static entry point that only wraps the seven providers; no dependency is resolved until get is
  // called.
  public static FormatsRepositoryFactory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatchers> configProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<VersionedEndpointsRepository> versionedEndpointsProvider,
      Provider<SizeRepository> sizeRepositoryProvider, Provider<ApiService> networkProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new FormatsRepositoryFactory(contextProvider, configProvider, userRepositoryProvider, versionedEndpointsProvider, sizeRepositoryProvider, networkProvider, sharedPreferencesProvider);
  }

  // Builds the repository directly from already-resolved dependencies, bypassing the providers;
  // get delegates here so both paths construct it identically.
  public static FormatsRepository newInstance(Context context, CoroutineDispatchers config,
      UserRepository userRepository, VersionedEndpointsRepository versionedEndpointsRepository,
      SizeRepository sizeRepository, ApiService network, SharedPreferences sharedPreferences) {
    return new FormatsRepository(context, config, userRepository, versionedEndpointsRepository, sizeRepository, network, sharedPreferences);
  }
}
