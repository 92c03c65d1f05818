/*
 * Dagger factory that builds a GlobalErrorHandlerImpl from a CoroutineDispatchers instance and a
 * Long timeout, each drawn from its own provider.
 */
package com.dorderio.app.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;
import dagger.internal.Provider;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata("javax.inject.Singleton")
public final class GlobalErrorHandlerFactory implements Factory<GlobalErrorHandlerImpl> {
  public final Provider<CoroutineDispatchers> errorSinkProvider;

  public final Provider<Long> timeoutProvider;

  public GlobalErrorHandlerFactory(Provider<CoroutineDispatchers> errorSinkProvider,
      Provider<Long> timeoutProvider) {
    this.errorSinkProvider = errorSinkProvider;
    this.timeoutProvider = timeoutProvider;
  }

  @Override
  public GlobalErrorHandlerImpl get() {
    // Both providers are read again on every call, and newInstance uses new, so each get returns a
    // separate instance; the Long is unboxed here, so a null timeout throws NullPointerException.
    return newInstance(errorSinkProvider.get(), timeoutProvider.get());
  }

  public static GlobalErrorHandlerFactory create(Provider<CoroutineDispatchers> errorSinkProvider,
      Provider<Long> timeoutProvider) {
    return new GlobalErrorHandlerFactory(errorSinkProvider, timeoutProvider);
  }

  /**
   * Static route for callers that already hold the dispatchers and timeout, skipping the providers
   * entirely.
   */
  public static GlobalErrorHandlerImpl newInstance(CoroutineDispatchers errorSink, long timeout) {
    return new GlobalErrorHandlerImpl(errorSink, timeout);
  }
}
