package app.dispatch;

import android.content.Context;

import com.dorderio.app.network.ApiService;
import com.dorderio.app.ui.GlobalErrorHandler;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * The Context comes in through the ApplicationContext qualifier, and a Named qualifier is also
 * declared.
 */
@e_2
@v_2({"dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"})
@w_2("javax.inject.Singleton")
public final class NetworkClientProvider implements h_2<ApiService> {
  public final CoreModule module;

  public final c_2<Context> contextProvider;

  public final c_2<CoroutineDispatchers> serviceProvider;

  public final c_2<GlobalErrorHandler> uiProvider;

  public NetworkClientProvider(CoreModule module, c_2<Context> contextProvider,
      c_2<CoroutineDispatchers> serviceProvider, c_2<GlobalErrorHandler> uiProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
    this.uiProvider = uiProvider;
  }

  // Arguments pass to the module in the order context, dispatchers, error handler.
  public static ApiService provideNetworkClient(CoreModule instance, Context context,
      CoroutineDispatchers service, GlobalErrorHandler ui) {
    return instance.provideNetworkClient(context, service, ui);
  }

  public static NetworkClientProvider create(CoreModule module, c_2<Context> contextProvider,
      c_2<CoroutineDispatchers> serviceProvider, c_2<GlobalErrorHandler> uiProvider) {
    return new NetworkClientProvider(module, contextProvider, serviceProvider, uiProvider);
  }

  @Override
  public ApiService get() {
    // All three providers are resolved on each get call, in argument order, before the module
    // builds the client.
    return provideNetworkClient(module, contextProvider.get(), serviceProvider.get(), uiProvider.get());
  }
}
