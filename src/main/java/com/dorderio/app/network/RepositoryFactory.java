package com.dorderio.app.network;

import com.dorderio.app.model.Cache;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.network.model.CacheFile;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import hb.c_2;

import kotlinx.coroutines.q0_2;

/**
 * Dagger factory for the singleton Repository. It needs eight providers: the application coroutine
 * scope, dispatchers, the API service, the config, payment and formats repositories, the legacy
 * cache and a separate cache file for Google Fonts.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class RepositoryFactory implements Factory<Repository> {
  public final c_2<q0_2> applicationScopeProvider;

  public final c_2<CoroutineDispatchers> dispatchersProvider;

  public final c_2<ApiService> apiProvider;

  public final c_2<ConfigRepository> configRepositoryProvider;

  public final c_2<PaymentRepository> paymentRepositoryProvider;

  public final c_2<FormatsRepository> formatsRepositoryProvider;

  public final c_2<Cache> legacyCacheProvider;

  public final c_2<CacheFile> googleFontsFileProvider;

  public RepositoryFactory(c_2<q0_2> applicationScopeProvider,
      c_2<CoroutineDispatchers> dispatchersProvider, c_2<ApiService> apiProvider,
      c_2<ConfigRepository> configRepositoryProvider,
      c_2<PaymentRepository> paymentRepositoryProvider,
      c_2<FormatsRepository> formatsRepositoryProvider, c_2<Cache> legacyCacheProvider,
      c_2<CacheFile> googleFontsFileProvider) {
    this.applicationScopeProvider = applicationScopeProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.apiProvider = apiProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
    this.formatsRepositoryProvider = formatsRepositoryProvider;
    this.legacyCacheProvider = legacyCacheProvider;
    this.googleFontsFileProvider = googleFontsFileProvider;
  }

  @Override
  public Repository get() {
    // All eight providers are resolved on every get() call. Because the payment and config
    // repositories are singletons, these calls return the shared instances instead of building new
    // ones.
    return newInstance(applicationScopeProvider.get(), dispatchersProvider.get(), apiProvider.get(), configRepositoryProvider.get(), paymentRepositoryProvider.get(), formatsRepositoryProvider.get(), legacyCacheProvider.get(), googleFontsFileProvider.get());
  }

  public static RepositoryFactory create(c_2<q0_2> applicationScopeProvider,
      c_2<CoroutineDispatchers> dispatchersProvider, c_2<ApiService> apiProvider,
      c_2<ConfigRepository> configRepositoryProvider,
      c_2<PaymentRepository> paymentRepositoryProvider,
      c_2<FormatsRepository> formatsRepositoryProvider,
      c_2<Cache> legacyCacheProvider, c_2<CacheFile> googleFontsFileProvider) {
    return new RepositoryFactory(applicationScopeProvider, dispatchersProvider, apiProvider, configRepositoryProvider, paymentRepositoryProvider, formatsRepositoryProvider, legacyCacheProvider, googleFontsFileProvider);
  }

  /**
   * The parameter order must match the Repository constructor exactly. Both the legacy cache and
   * the fonts file are cache types, so mixing up the last two arguments is easy to miss.
   */
  public static Repository newInstance(q0_2 applicationScope,
      CoroutineDispatchers dispatchers, ApiService api, ConfigRepository configRepository,
      PaymentRepository paymentRepository, FormatsRepository formatsRepository, Cache legacyCache,
      CacheFile googleFontsFile) {
    return new Repository(applicationScope, dispatchers, api, configRepository, paymentRepository, formatsRepository, legacyCache, googleFontsFile);
  }
}
