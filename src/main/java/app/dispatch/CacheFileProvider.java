/*
 * Dagger factory for a Named, singleton-scoped CacheFile: each get first asks serviceProvider for
 * CoroutineDispatchers, then hands them with the stored NetworkModule to the static
 * provideCacheFile, which defers to the module's own method.
 */
package app.dispatch;

import com.dorderio.app.network.model.CacheFile;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata("javax.inject.Singleton")
public final class CacheFileProvider implements Factory<CacheFile> {
  public final NetworkModule module;

  /**
   * Asked for the dispatchers anew on each get.
   */
  public final Provider<CoroutineDispatchers> serviceProvider;

  public CacheFileProvider(NetworkModule module, Provider<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  /**
   * No null check here, unlike CacheProvider; the module's result is returned as is.
   */
  public static CacheFile provideCacheFile(NetworkModule instance, CoroutineDispatchers service) {
    return instance.provideCacheFile(service);
  }

  public static CacheFileProvider create(NetworkModule module, Provider<CoroutineDispatchers> serviceProvider) {
    return new CacheFileProvider(module, serviceProvider);
  }

  @Override
  public CacheFile get() {
    return provideCacheFile(module, serviceProvider.get());
  }
}
