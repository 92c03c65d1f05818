/*
 * Builds Repository instances for Dagger from eight providers: an application CoroutineScope,
 * CoroutineDispatchers, ApiService, ConfigRepository, PaymentRepository, FormatsRepository, a
 * Cache and a CacheFile. create stores the providers, get() resolves them, and newInstance
 * forwards the values to the Repository constructor in the same order. ConfigRepository and
 * PaymentRepository are themselves provided types, so each get() here also calls their providers.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.Cache;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.network.model.CacheFile;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class RepositoryFactory implements Factory<Repository> {
  /**
   * Supplies the CoroutineScope passed first, received as applicationScope in newInstance.
   */
  public final Provider<CoroutineScope> applicationScopeProvider;

  public final Provider<CoroutineDispatchers> dispatchersProvider;

  public final Provider<ApiService> apiProvider;

  public final Provider<ConfigRepository> configRepositoryProvider;

  public final Provider<PaymentRepository> paymentRepositoryProvider;

  public final Provider<FormatsRepository> formatsRepositoryProvider;

  /**
   * Supplies the Cache passed seventh, named legacyCache in newInstance.
   */
  public final Provider<Cache> legacyCacheProvider;

  /**
   * Supplies the CacheFile passed last, named googleFontsFile in newInstance.
   */
  public final Provider<CacheFile> googleFontsFileProvider;

  public RepositoryFactory(Provider<CoroutineScope> applicationScopeProvider,
      Provider<CoroutineDispatchers> dispatchersProvider, Provider<ApiService> apiProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<FormatsRepository> formatsRepositoryProvider, Provider<Cache> legacyCacheProvider,
      Provider<CacheFile> googleFontsFileProvider) {
    this.applicationScopeProvider = applicationScopeProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.apiProvider = apiProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
    this.formatsRepositoryProvider = formatsRepositoryProvider;
    this.legacyCacheProvider = legacyCacheProvider;
    this.googleFontsFileProvider = googleFontsFileProvider;
  }

  /**
   * Calls all eight providers on every invocation, left to right in parameter order, and returns a
   * new Repository; this method keeps no instance for the Singleton scope named in the metadata.
   */
  @Override
  public Repository get() {
    return newInstance(applicationScopeProvider.get(), dispatchersProvider.get(), apiProvider.get(), configRepositoryProvider.get(), paymentRepositoryProvider.get(), formatsRepositoryProvider.get(), legacyCacheProvider.get(), googleFontsFileProvider.get());
  }

  public static RepositoryFactory create(Provider<CoroutineScope> applicationScopeProvider,
      Provider<CoroutineDispatchers> dispatchersProvider, Provider<ApiService> apiProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<FormatsRepository> formatsRepositoryProvider,
      Provider<Cache> legacyCacheProvider, Provider<CacheFile> googleFontsFileProvider) {
    return new RepositoryFactory(applicationScopeProvider, dispatchersProvider, apiProvider, configRepositoryProvider, paymentRepositoryProvider, formatsRepositoryProvider, legacyCacheProvider, googleFontsFileProvider);
  }

  /**
   * Lets code that already has resolved dependencies build a Repository without providers; the
   * argument order must match the constructor exactly.
   */
  public static Repository newInstance(CoroutineScope applicationScope,
      CoroutineDispatchers dispatchers, ApiService api, ConfigRepository configRepository,
      PaymentRepository paymentRepository, FormatsRepository formatsRepository, Cache legacyCache,
      CacheFile googleFontsFile) {
    return new Repository(applicationScope, dispatchers, api, configRepository, paymentRepository, formatsRepository, legacyCache, googleFontsFile);
  }
}
