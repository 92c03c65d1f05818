package app.dispatch;

import com.dorderio.app.ui.GlobalErrorHandler;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * Singleton binding for GlobalErrorHandler, built by NetworkModule from CoroutineDispatchers.
 */
@e_2
@v_2("javax.inject.Named")
@w_2("javax.inject.Singleton")
public final class UiAdapterProvider implements h_2<GlobalErrorHandler> {
  public final NetworkModule module;

  public final c_2<CoroutineDispatchers> serviceProvider;

  public UiAdapterProvider(NetworkModule module, c_2<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  public static UiAdapterProvider create(NetworkModule module,
      c_2<CoroutineDispatchers> serviceProvider) {
    return new UiAdapterProvider(module, serviceProvider);
  }

  /**
   * Forwards to the module unchanged; the result is not checked for null.
   */
  public static GlobalErrorHandler provideUiAdapter(NetworkModule instance,
      CoroutineDispatchers service) {
    return instance.provideUiAdapter(service);
  }

  @Override
  public GlobalErrorHandler get() {
    // The dispatchers are fetched from serviceProvider when this is called, not when it is
    // constructed.
    return provideUiAdapter(module, serviceProvider.get());
  }
}
