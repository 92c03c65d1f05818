package app.dispatch;

import com.dorderio.core.base.AppHooks;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.r_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

/**
 * Singleton binding that always hands out AppHooks.INSTANCE.
 */
@e_2
@v_2
@w_2("javax.inject.Singleton")
public final class BaseServiceProvider implements h_2 {
  public final DependencyModule module;

  public BaseServiceProvider(DependencyModule module) {
    this.module = module;
  }

  /**
   * The instance is ignored; the shared AppHooks object is checked with r_2.f, then returned.
   */
  public static AppHooks provideBaseService(DependencyModule instance) {
    AppHooks hooks = AppHooks.INSTANCE;
    r_2.f(hooks);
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
    return getBaseService();
  }
}
