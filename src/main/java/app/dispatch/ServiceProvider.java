package app.dispatch;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

/**
 * Singleton-scoped binding that hands out CoroutineDispatchers from DependencyModule.
 */
@e_2
@v_2("javax.inject.Named")
@w_2("javax.inject.Singleton")
public final class ServiceProvider implements h_2 {
  public final DependencyModule module;

  public ServiceProvider(DependencyModule module) {
    this.module = module;
  }

  public static ServiceProvider create(DependencyModule module) {
    return new ServiceProvider(module);
  }

  /**
   * Unlike IoScopeProvider, the returned value is passed back without an r_2.f check.
   */
  public static CoroutineDispatchers provideService(DependencyModule instance) {
    return instance.provideService();
  }

  public CoroutineDispatchers getService() {
    return provideService(module);
  }

  @Override
  public Object get() {
    return getService();
  }
}
