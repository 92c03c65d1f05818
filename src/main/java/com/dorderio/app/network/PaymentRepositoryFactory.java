/*
 * Builds PaymentRepository instances for Dagger from providers of an ApiService, a Cache and
 * CoroutineDispatchers. create stores the providers, and get() resolves them in that order before
 * passing them to newInstance.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.Cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class PaymentRepositoryFactory implements Factory<PaymentRepository> {
  public final Provider<ApiService> sessionProvider;

  public final Provider<Cache> cacheProvider;

  /**
   * Supplies the CoroutineDispatchers passed as the third constructor argument.
   */
  public final Provider<CoroutineDispatchers> configProvider;

  public PaymentRepositoryFactory(Provider<ApiService> sessionProvider,
      Provider<Cache> cacheProvider, Provider<CoroutineDispatchers> configProvider) {
    this.sessionProvider = sessionProvider;
    this.cacheProvider = cacheProvider;
    this.configProvider = configProvider;
  }

  /**
   * Builds a new PaymentRepository on each call; Singleton scoping from the metadata is not
   * applied in this method.
   */
  @Override
  public PaymentRepository get() {
    return newInstance(sessionProvider.get(), cacheProvider.get(), configProvider.get());
  }

  public static PaymentRepositoryFactory create(Provider<ApiService> sessionProvider,
      Provider<Cache> cacheProvider, Provider<CoroutineDispatchers> configProvider) {
    return new PaymentRepositoryFactory(sessionProvider, cacheProvider, configProvider);
  }

  /**
   * Builds one directly from values that are already resolved.
   */
  public static PaymentRepository newInstance(ApiService session, Cache cache,
      CoroutineDispatchers config) {
    return new PaymentRepository(session, cache, config);
  }
}
