/*
 * Dagger factory for the Named, singleton GlobalErrorHandler: get fetches CoroutineDispatchers and
 * hands them, with the stored NetworkModule, to the static provideUiAdapter, which calls the
 * module method of the same name.
 */
package app.dispatch;

import com.dorderio.app.ui.GlobalErrorHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata("javax.inject.Singleton")
public final class UiAdapterProvider implements Factory<GlobalErrorHandler> {
  public final NetworkModule module;

  /**
   * Read once per get call, never in the constructor.
   */
  public final Provider<CoroutineDispatchers> serviceProvider;

  public UiAdapterProvider(NetworkModule module, Provider<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  public static UiAdapterProvider create(NetworkModule module,
      Provider<CoroutineDispatchers> serviceProvider) {
    return new UiAdapterProvider(module, serviceProvider);
  }

  public static GlobalErrorHandler provideUiAdapter(NetworkModule instance,
      CoroutineDispatchers service) {
    // The handler comes back as built by the module, with no null check.
    return instance.provideUiAdapter(service);
  }

  @Override
  public GlobalErrorHandler get() {
    return provideUiAdapter(module, serviceProvider.get());
  }
}
