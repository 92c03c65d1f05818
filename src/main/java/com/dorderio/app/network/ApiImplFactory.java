/*
 * Builds ApiImpl instances for Dagger from three providers: an application Context,
 * CoroutineDispatchers and a GlobalErrorHandler. create stores the providers so a component can
 * call get() later, and get() pulls one value from each provider and hands them to newInstance.
 */
package com.dorderio.app.network;

import android.content.Context;

import com.dorderio.app.ui.GlobalErrorHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"
})
@DaggerGenerated
public final class ApiImplFactory implements Factory<ApiImpl> {
  public final Provider<Context> contextProvider;

  // Supplies the CoroutineDispatchers passed as the second ApiImpl constructor argument.
  public final Provider<CoroutineDispatchers> settingsProvider;

  public final Provider<GlobalErrorHandler> uiProvider;

  public ApiImplFactory(Provider<Context> contextProvider,
      Provider<CoroutineDispatchers> settingsProvider, Provider<GlobalErrorHandler> uiProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.uiProvider = uiProvider;
  }

  // Each call asks every provider once, in argument order, and builds a fresh ApiImpl; the
  // Singleton scope named in the metadata is not applied inside this method.
  @Override
  public ApiImpl get() {
    return newInstance(contextProvider.get(), settingsProvider.get(), uiProvider.get());
  }

  public static ApiImplFactory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatchers> settingsProvider, Provider<GlobalErrorHandler> uiProvider) {
    return new ApiImplFactory(contextProvider, settingsProvider, uiProvider);
  }

  public static ApiImpl newInstance(Context context, CoroutineDispatchers settings,
      GlobalErrorHandler ui) {
    return new ApiImpl(context, settings, ui);
  }
}
