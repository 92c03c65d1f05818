package app.dispatch;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Qualified with IOScope and Named; the empty scope annotation means no singleton scope is
 * declared.
 */
@e_2
@v_2({"com.dorderio.app.di.IOScope", "javax.inject.Named"})
@w_2
public final class NamedScopeProvider implements h_2<CoroutineScope> {
  public final NetworkModule module;

  public final c_2<CoroutineDispatchers> serviceProvider;

  public NamedScopeProvider(NetworkModule module, c_2<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  public static NamedScopeProvider create(NetworkModule module,
      c_2<CoroutineDispatchers> serviceProvider) {
    return new NamedScopeProvider(module, serviceProvider);
  }

  // Builds the scope from the dispatchers through NetworkModule; no null check is applied.
  public static CoroutineScope provideNamedScope(NetworkModule instance,
      CoroutineDispatchers service) {
    return instance.provideNamedScope(service);
  }

  @Override
  public CoroutineScope get() {
    // Resolves dispatchers at call time, so each call hands the module a fresh lookup.
    return provideNamedScope(module, serviceProvider.get());
  }
}
