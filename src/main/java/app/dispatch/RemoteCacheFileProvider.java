/*
 * Dagger factory for another Named, singleton CacheFile binding, built by
 * NetworkModule.provideRemoteCacheFile rather than provideCacheFile; get fetches
 * CoroutineDispatchers and passes them with the stored module to the static
 * provideRemoteCacheFile.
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
public final class RemoteCacheFileProvider implements Factory<CacheFile> {
  public final NetworkModule module;

  public final Provider<CoroutineDispatchers> serviceProvider;

  public RemoteCacheFileProvider(NetworkModule module,
      Provider<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  public static RemoteCacheFileProvider create(NetworkModule module,
      Provider<CoroutineDispatchers> serviceProvider) {
    return new RemoteCacheFileProvider(module, serviceProvider);
  }

  public static CacheFile provideRemoteCacheFile(NetworkModule instance,
      CoroutineDispatchers service) {
    return instance.provideRemoteCacheFile(service);
  }

  @Override
  public CacheFile get() {
    // Dispatchers are fetched on every call and the result is returned unchecked, so a null from
    // the module reaches the caller.
    return provideRemoteCacheFile(module, serviceProvider.get());
  }
}
