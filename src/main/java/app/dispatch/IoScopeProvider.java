/*
 * Dagger factory for a Named, singleton-scoped CoroutineScope taken from
 * DependencyModule.provideIoScope: get calls getIoScope, which passes the stored module to the
 * static provideIoScope. Because Factory has no type argument here, get returns the scope as
 * Object.
 */
package app.dispatch;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata("javax.inject.Singleton")
public final class IoScopeProvider implements Factory {
  public final DependencyModule module;

  public IoScopeProvider(DependencyModule module) {
    // Only the module is held; building the scope needs no other dependencies.
    this.module = module;
  }

  /**
   * Preconditions.checkNotNullFromProvides checks the module's result before it is returned, so a null scope fails here.
   */
  public static CoroutineScope provideIoScope(DependencyModule instance) {
    CoroutineScope scope = instance.provideIoScope();
    Preconditions.checkNotNullFromProvides(scope);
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
