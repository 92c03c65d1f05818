/*
 * Dagger factory that builds a DesignRepository from a Provider of ApiService. Each get asks the
 * provider for a service and constructs a new repository through newInstance. The Singleton scope
 * is only recorded as metadata; this class itself caches nothing.
 */
package com.dorderio.app.model;

import com.dorderio.app.network.ApiService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DesignRepositoryFactory implements Factory<DesignRepository> {
  public final Provider<ApiService> networkProvider;

  public DesignRepositoryFactory(Provider<ApiService> networkProvider) {
    this.networkProvider = networkProvider;
  }

  @Override
  public DesignRepository get() {
    return newInstance(networkProvider.get());
  }

  /**
   * Only wraps the provider; no ApiService is requested until get runs.
   */
  public static DesignRepositoryFactory create(Provider<ApiService> networkProvider) {
    return new DesignRepositoryFactory(networkProvider);
  }

  /**
   * Builds the repository from an already-resolved service, and get delegates here so both paths
   * construct it the same way.
   */
  public static DesignRepository newInstance(ApiService network) {
    return new DesignRepository(network);
  }
}
