package app.dispatch;

import com.dorderio.app.network.model.CacheFile;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * The dispatcher dependency is resolved through serviceProvider on each get call.
 */
@e_2
@v_2("javax.inject.Named")
@w_2("javax.inject.Singleton")
public final class CacheFileProvider implements h_2<CacheFile> {
  public final NetworkModule module;

  public final c_2<CoroutineDispatchers> serviceProvider;

  public CacheFileProvider(NetworkModule module, c_2<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  /**
   * Static so generated code can build the value without a provider instance.
   */
  public static CacheFile provideCacheFile(NetworkModule instance, CoroutineDispatchers service) {
    return instance.provideCacheFile(service);
  }

  public static CacheFileProvider create(NetworkModule module, c_2<CoroutineDispatchers> serviceProvider) {
    return new CacheFileProvider(module, serviceProvider);
  }

  @Override
  public CacheFile get() {
    // Asks serviceProvider for the dispatchers on each call, then passes them to the module.
    return provideCacheFile(module, serviceProvider.get());
  }
}
