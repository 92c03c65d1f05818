/*
 * Dagger factory for the singleton-scoped AppHooks binding: get calls getBaseService, which passes
 * the stored DependencyModule to the static provideBaseService, where the value comes from
 * AppHooks.INSTANCE and not from the module. The constructor and create only store the module.
 */
package app.dispatch;

import com.dorderio.core.base.AppHooks;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class BaseServiceProvider implements Factory {
  public final DependencyModule module;

  public BaseServiceProvider(DependencyModule module) {
    this.module = module;
  }

  /**
   * The instance is ignored; the shared AppHooks object is checked with Preconditions.checkNotNullFromProvides, then returned.
   */
  public static AppHooks provideBaseService(DependencyModule instance) {
    AppHooks hooks = AppHooks.INSTANCE;
    Preconditions.checkNotNullFromProvides(hooks);
    return hooks;
  }

  public static BaseServiceProvider create(DependencyModule module) {
    return new BaseServiceProvider(module);
  }

  public AppHooks getBaseService() {
    return provideBaseService(module);
  }

  @Override
  public Object get() {
    // Factory is used without a type argument, so the AppHooks goes out typed as Object.
    return getBaseService();
  }
}
