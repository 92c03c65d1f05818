/*
 * Dagger factory that builds a VersionedEndpointsRepository from three providers: a
 * CoroutineScope, CoroutineDispatchers and an ApiService. Each get resolves all three and
 * constructs a new repository through newInstance, so this class holds no repository instance
 * despite the Singleton scope recorded in its metadata. The QualifierMetadata records the IOScope
 * and Named qualifiers that mark some of these bindings.
 */
package com.dorderio.app.model;

import com.dorderio.app.network.ApiService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import kotlinx.coroutines.CoroutineScope;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "com.dorderio.app.di.IOScope",
    "javax.inject.Named"
})
@DaggerGenerated
public final class VersionedEndpointsRepositoryFactory implements Factory<VersionedEndpointsRepository> {
  // Final provider fields set once by the constructor; a null provider is not caught here and only
  // throws when get runs.
  public final Provider<CoroutineScope> ioScopeProvider;

  public final Provider<CoroutineDispatchers> configProvider;

  public final Provider<ApiService> networkProvider;

  public VersionedEndpointsRepositoryFactory(Provider<CoroutineScope> ioScopeProvider,
      Provider<CoroutineDispatchers> configProvider, Provider<ApiService> networkProvider) {
    this.ioScopeProvider = ioScopeProvider;
    this.configProvider = configProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public VersionedEndpointsRepository get() {
    // Providers are read scope first, then dispatchers, then service, matching the repository
    // constructor's parameter order.
    return newInstance(ioScopeProvider.get(), configProvider.get(), networkProvider.get());
  }

  // Only wraps the providers; nothing is resolved until get is called.
  public static VersionedEndpointsRepositoryFactory create(Provider<CoroutineScope> ioScopeProvider,
      Provider<CoroutineDispatchers> configProvider, Provider<ApiService> networkProvider) {
    return new VersionedEndpointsRepositoryFactory(ioScopeProvider, configProvider, networkProvider);
  }

  // Builds from already-resolved values; get delegates here so both paths construct the repository
  // identically.
  public static VersionedEndpointsRepository newInstance(CoroutineScope ioScope,
      CoroutineDispatchers config, ApiService network) {
    return new VersionedEndpointsRepository(ioScope, config, network);
  }
}
