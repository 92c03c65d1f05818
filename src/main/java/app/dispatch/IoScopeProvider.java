package app.dispatch;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.r_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Singleton binding backed by DependencyModule; get delegates to the static factory.
 */
@e_2
@v_2("javax.inject.Named")
@w_2("javax.inject.Singleton")
public final class IoScopeProvider implements h_2 {
  public final DependencyModule module;

  public IoScopeProvider(DependencyModule module) {
    this.module = module;
  }

  /**
   * r_2.f checks the module's result before it is returned, so a null scope fails here.
   */
  public static CoroutineScope provideIoScope(DependencyModule instance) {
    CoroutineScope scope = instance.provideIoScope();
    r_2.f(scope);
    return scope;
  }

  public static IoScopeProvider create(DependencyModule module) {
    return new IoScopeProvider(module);
  }

  public CoroutineScope getIoScope() {
    return provideIoScope(module);
  }

  @Override
  public Object get() {
    return getIoScope();
  }
}
