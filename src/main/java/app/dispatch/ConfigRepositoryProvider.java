package app.dispatch;

import android.content.SharedPreferences;

import com.dorderio.app.network.ApiService;
import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.ConfigRepositoryProperties;
import com.dorderio.app.network.model.CacheFile;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * Singleton ConfigRepository that depends on five other bindings, all looked up through providers.
 */
@e_2
@v_2("javax.inject.Named")
@w_2("javax.inject.Singleton")
public final class ConfigRepositoryProvider implements h_2<ConfigRepository> {
  public final CoreModule module;

  public final c_2<CacheFile> cacheFileProvider;

  public final c_2<ApiService> networkClientProvider;

  public final c_2<ConfigRepositoryProperties> networkApiProvider;

  public final c_2<CoroutineDispatchers> serviceProvider;

  public final c_2<SharedPreferences> preferencesProvider;

  /**
   * The parameter order must match create and provideConfigRepository, since generated callers
   * pass values by position.
   */
  public ConfigRepositoryProvider(CoreModule module, c_2<CacheFile> cacheFileProvider,
      c_2<ApiService> networkClientProvider,
      c_2<ConfigRepositoryProperties> networkApiProvider,
      c_2<CoroutineDispatchers> serviceProvider,
      c_2<SharedPreferences> preferencesProvider) {
    this.module = module;
    this.cacheFileProvider = cacheFileProvider;
    this.networkClientProvider = networkClientProvider;
    this.networkApiProvider = networkApiProvider;
    this.serviceProvider = serviceProvider;
    this.preferencesProvider = preferencesProvider;
  }

  public static ConfigRepositoryProvider create(CoreModule module,
      c_2<CacheFile> cacheFileProvider, c_2<ApiService> networkClientProvider,
      c_2<ConfigRepositoryProperties> networkApiProvider,
      c_2<CoroutineDispatchers> serviceProvider,
      c_2<SharedPreferences> preferencesProvider) {
    return new ConfigRepositoryProvider(module, cacheFileProvider, networkClientProvider, networkApiProvider, serviceProvider, preferencesProvider);
  }

  /**
   * Static entry point; it forwards the values in the same order, with no null check on the
   * result.
   */
  public static ConfigRepository provideConfigRepository(CoreModule instance, CacheFile cacheFile,
      ApiService networkClient, ConfigRepositoryProperties networkApi,
      CoroutineDispatchers service, SharedPreferences preferences) {
    return instance.provideConfigRepository(cacheFile, networkClient, networkApi, service, preferences);
  }

  @Override
  public ConfigRepository get() {
    // Resolves cache file, client, API properties, dispatchers and preferences in that order, then
    // builds the repository.
    return provideConfigRepository(module, cacheFileProvider.get(), networkClientProvider.get(), networkApiProvider.get(), serviceProvider.get(), preferencesProvider.get());
  }
}
