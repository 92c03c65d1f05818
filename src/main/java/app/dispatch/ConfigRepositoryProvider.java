/*
 * Dagger factory that builds a ConfigRepository from five dependencies: a CacheFile, an
 * ApiService, ConfigRepositoryProperties, CoroutineDispatchers and SharedPreferences. Each get
 * pulls one value from each stored Provider and passes them with the CoreModule to the static
 * provideConfigRepository, which calls the module method of the same name. The metadata records a
 * Singleton scope and a Named qualifier.
 */
package app.dispatch;

import android.content.SharedPreferences;

import com.dorderio.app.network.ApiService;
import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.ConfigRepositoryProperties;
import com.dorderio.app.network.model.CacheFile;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata("javax.inject.Singleton")
public final class ConfigRepositoryProvider implements Factory<ConfigRepository> {
  public final CoreModule module;

  public final Provider<CacheFile> cacheFileProvider;

  public final Provider<ApiService> networkClientProvider;

  public final Provider<ConfigRepositoryProperties> networkApiProvider;

  public final Provider<CoroutineDispatchers> serviceProvider;

  public final Provider<SharedPreferences> preferencesProvider;

  /**
   * Providers are only stored here; none is asked for a value until get runs.
   */
  public ConfigRepositoryProvider(CoreModule module, Provider<CacheFile> cacheFileProvider,
      Provider<ApiService> networkClientProvider,
      Provider<ConfigRepositoryProperties> networkApiProvider,
      Provider<CoroutineDispatchers> serviceProvider,
      Provider<SharedPreferences> preferencesProvider) {
    this.module = module;
    this.cacheFileProvider = cacheFileProvider;
    this.networkClientProvider = networkClientProvider;
    this.networkApiProvider = networkApiProvider;
    this.serviceProvider = serviceProvider;
    this.preferencesProvider = preferencesProvider;
  }

  public static ConfigRepositoryProvider create(CoreModule module,
      Provider<CacheFile> cacheFileProvider, Provider<ApiService> networkClientProvider,
      Provider<ConfigRepositoryProperties> networkApiProvider,
      Provider<CoroutineDispatchers> serviceProvider,
      Provider<SharedPreferences> preferencesProvider) {
    return new ConfigRepositoryProvider(module, cacheFileProvider, networkClientProvider, networkApiProvider, serviceProvider, preferencesProvider);
  }

  public static ConfigRepository provideConfigRepository(CoreModule instance, CacheFile cacheFile,
      ApiService networkClient, ConfigRepositoryProperties networkApi,
      CoroutineDispatchers service, SharedPreferences preferences) {
    // The module's result is returned without a null check.
    return instance.provideConfigRepository(cacheFile, networkClient, networkApi, service, preferences);
  }

  @Override
  public ConfigRepository get() {
    // Providers are read left to right in parameter order, so their get calls, and any work they
    // do, happen in that order on each call.
    return provideConfigRepository(module, cacheFileProvider.get(), networkClientProvider.get(), networkApiProvider.get(), serviceProvider.get(), preferencesProvider.get());
  }
}
