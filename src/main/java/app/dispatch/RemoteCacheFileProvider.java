package app.dispatch;

import com.dorderio.app.network.model.CacheFile;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * Second CacheFile binding; the Named qualifier keeps it apart from CacheFileProvider.
 */
@e_2
@v_2("javax.inject.Named")
@w_2("javax.inject.Singleton")
public final class RemoteCacheFileProvider implements h_2<CacheFile> {
  public final NetworkModule module;

  public final c_2<CoroutineDispatchers> serviceProvider;

  public RemoteCacheFileProvider(NetworkModule module,
      c_2<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  public static RemoteCacheFileProvider create(NetworkModule module,
      c_2<CoroutineDispatchers> serviceProvider) {
    return new RemoteCacheFileProvider(module, serviceProvider);
  }

  /**
   * Calls provideRemoteCacheFile rather than provideCacheFile, so the two bindings give separate
   * objects.
   */
  public static CacheFile provideRemoteCacheFile(NetworkModule instance,
      CoroutineDispatchers service) {
    return instance.provideRemoteCacheFile(service);
  }

  @Override
  public CacheFile get() {
    // Each call pulls dispatchers from serviceProvider and passes them to the module.
    return provideRemoteCacheFile(module, serviceProvider.get());
  }
}
