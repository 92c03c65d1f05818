/*
 * Dagger factory for the singleton ApiService: each get pulls the application Context,
 * CoroutineDispatchers and a GlobalErrorHandler from their providers and passes them with the
 * stored CoreModule to provideNetworkClient, which calls the module method of the same name. The
 * metadata records the ApplicationContext and Named qualifiers for these inputs.
 */
package app.dispatch;

import android.content.Context;

import com.dorderio.app.network.ApiService;
import com.dorderio.app.ui.GlobalErrorHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata({"dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"})
@ScopeMetadata("javax.inject.Singleton")
public final class NetworkClientProvider implements Factory<ApiService> {
  public final CoreModule module;

  public final Provider<Context> contextProvider;

  public final Provider<CoroutineDispatchers> serviceProvider;

  public final Provider<GlobalErrorHandler> uiProvider;

  public NetworkClientProvider(CoreModule module, Provider<Context> contextProvider,
      Provider<CoroutineDispatchers> serviceProvider, Provider<GlobalErrorHandler> uiProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
    this.uiProvider = uiProvider;
  }

  public static ApiService provideNetworkClient(CoreModule instance, Context context,
      CoroutineDispatchers service, GlobalErrorHandler ui) {
    // The module's ApiService is returned without a null check.
    return instance.provideNetworkClient(context, service, ui);
  }

  public static NetworkClientProvider create(CoreModule module, Provider<Context> contextProvider,
      Provider<CoroutineDispatchers> serviceProvider, Provider<GlobalErrorHandler> uiProvider) {
    return new NetworkClientProvider(module, contextProvider, serviceProvider, uiProvider);
  }

  @Override
  public ApiService get() {
    // Providers are asked in parameter order, context first, then dispatchers, then the error
    // handler, so any work they do runs in that order on each call.
    return provideNetworkClient(module, contextProvider.get(), serviceProvider.get(), uiProvider.get());
  }
}
