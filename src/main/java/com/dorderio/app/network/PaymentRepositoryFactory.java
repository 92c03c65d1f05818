package com.dorderio.app.network;

import com.dorderio.app.model.Cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import hb.c_2;

/**
 * Dagger factory for the singleton PaymentRepository; each get() call builds a fresh instance from
 * the current provider values.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class PaymentRepositoryFactory implements Factory<PaymentRepository> {
  public final c_2<ApiService> sessionProvider;

  public final c_2<Cache> cacheProvider;

  public final c_2<CoroutineDispatchers> configProvider;

  public PaymentRepositoryFactory(c_2<ApiService> sessionProvider,
      c_2<Cache> cacheProvider, c_2<CoroutineDispatchers> configProvider) {
    this.sessionProvider = sessionProvider;
    this.cacheProvider = cacheProvider;
    this.configProvider = configProvider;
  }

  @Override
  public PaymentRepository get() {
    // Providers are resolved in constructor order, matching the PaymentRepository constructor
    // parameters.
    return newInstance(sessionProvider.get(), cacheProvider.get(), configProvider.get());
  }

  public static PaymentRepositoryFactory create(c_2<ApiService> sessionProvider,
      c_2<Cache> cacheProvider, c_2<CoroutineDispatchers> configProvider) {
    return new PaymentRepositoryFactory(sessionProvider, cacheProvider, configProvider);
  }

  /**
   * Static entry point so generated components can build the repository without holding a factory.
   */
  public static PaymentRepository newInstance(ApiService session, Cache cache,
      CoroutineDispatchers config) {
    return new PaymentRepository(session, cache, config);
  }
}
