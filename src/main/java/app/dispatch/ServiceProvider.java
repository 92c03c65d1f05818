/*
 * Dagger factory for the Named, singleton CoroutineDispatchers binding, built by DependencyModule
 * with no inputs; get calls getService, which forwards the stored module to the static
 * provideService.
 */
package app.dispatch;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata("javax.inject.Singleton")
public final class ServiceProvider implements Factory {
  public final DependencyModule module;

  public ServiceProvider(DependencyModule module) {
    this.module = module;
  }

  public static ServiceProvider create(DependencyModule module) {
    return new ServiceProvider(module);
  }

  /**
   * Unlike IoScopeProvider, the returned value is passed back without a Preconditions.checkNotNullFromProvides check.
   */
  public static CoroutineDispatchers provideService(DependencyModule instance) {
    return instance.provideService();
  }

  public CoroutineDispatchers getService() {
    return provideService(module);
  }

  @Override
  public Object get() {
    // Returned as Object because Factory is used here without a type argument.
    return getService();
  }
}
