/*
 * Dagger factory for a CoroutineScope marked with the IOScope and Named qualifiers and given no
 * scope: get fetches CoroutineDispatchers and passes them with the stored NetworkModule to
 * provideNamedScope, which delegates to the module.
 */
package app.dispatch;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@DaggerGenerated
@QualifierMetadata({"com.dorderio.app.di.IOScope", "javax.inject.Named"})
@ScopeMetadata
public final class NamedScopeProvider implements Factory<CoroutineScope> {
  public final NetworkModule module;

  public final Provider<CoroutineDispatchers> serviceProvider;

  public NamedScopeProvider(NetworkModule module, Provider<CoroutineDispatchers> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  public static NamedScopeProvider create(NetworkModule module,
      Provider<CoroutineDispatchers> serviceProvider) {
    return new NamedScopeProvider(module, serviceProvider);
  }

  public static CoroutineScope provideNamedScope(NetworkModule instance,
      CoroutineDispatchers service) {
    return instance.provideNamedScope(service);
  }

  @Override
  public CoroutineScope get() {
    // With no scope in the metadata, each get call reaches the module again; nothing in this class
    // keeps the scope it returns.
    return provideNamedScope(module, serviceProvider.get());
  }
}
