/*
 * Dagger factory for the singleton Cache binding; get goes through getCache to the static
 * provideCache, which ignores its DependencyModule argument and returns Cache.INSTANCE after a
 * not-null check.
 */
package app.dispatch;

import com.dorderio.app.model.Cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class CacheProvider implements Factory {
  public final DependencyModule module;

  public CacheProvider(DependencyModule module) {
    this.module = module;
  }

  public static Cache provideCache(DependencyModule instance) {
    Cache cache = Cache.INSTANCE;
    // Fails at once if the shared instance is null, instead of injecting null.
    Preconditions.checkNotNullFromProvides(cache);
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
