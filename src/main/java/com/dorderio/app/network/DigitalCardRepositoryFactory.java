/*
 * Builds DigitalCardRepository instances for Dagger from an ApiService provider and a
 * CoroutineDispatchers provider; create keeps the providers and get() resolves both before calling
 * newInstance.
 */
package com.dorderio.app.network;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class DigitalCardRepositoryFactory implements Factory<DigitalCardRepository> {
  public final Provider<ApiService> apiProvider;

  public final Provider<CoroutineDispatchers> dispatchersProvider;

  public DigitalCardRepositoryFactory(Provider<ApiService> apiProvider,
      Provider<CoroutineDispatchers> dispatchersProvider) {
    this.apiProvider = apiProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  /**
   * Resolves the ApiService first, then the dispatchers, and builds a new repository on each call;
   * no instance is kept here despite the Singleton scope metadata.
   */
  @Override
  public DigitalCardRepository get() {
    return newInstance(apiProvider.get(), dispatchersProvider.get());
  }

  public static DigitalCardRepositoryFactory create(Provider<ApiService> apiProvider,
      Provider<CoroutineDispatchers> dispatchersProvider) {
    return new DigitalCardRepositoryFactory(apiProvider, dispatchersProvider);
  }

  /**
   * Usable without providers when both dependencies are already in hand.
   */
  public static DigitalCardRepository newInstance(ApiService api, CoroutineDispatchers dispatchers) {
    return new DigitalCardRepository(api, dispatchers);
  }
}
