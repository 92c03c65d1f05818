package app.dispatch;

import com.dorderio.app.model.Cache;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.r_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

/**
 * Singleton binding whose value comes only from the Cache.INSTANCE object.
 */
@e_2
@v_2
@w_2("javax.inject.Singleton")
public final class CacheProvider implements h_2 {
  public final DependencyModule module;

  public CacheProvider(DependencyModule module) {
    this.module = module;
  }

  /**
   * The module argument is unused; every call yields the same Cache.INSTANCE.
   */
  public static Cache provideCache(DependencyModule instance) {
    Cache cache = Cache.INSTANCE;
    r_2.f(cache);
    return cache;
  }

  public static CacheProvider create(DependencyModule module) {
    return new CacheProvider(module);
  }

  public Cache getCache() {
    return provideCache(module);
  }

  @Override
  public Object get() {
    return getCache();
  }
}
