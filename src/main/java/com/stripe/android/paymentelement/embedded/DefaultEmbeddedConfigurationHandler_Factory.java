/*
 * Builds DefaultEmbeddedConfigurationHandler objects for dependency injection from a
 * PaymentElementLoader and a SavedStateHandle. create() only stores the providers, and get()
 * resolves both and hands them to newInstance. newInstance calls the constructor directly, so code
 * that already holds the two values can use it without any providers.
 */
package com.stripe.android.paymentelement.embedded;

import androidx.lifecycle.SavedStateHandle;

import com.stripe.android.paymentsheet.state.PaymentElementLoader;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class DefaultEmbeddedConfigurationHandler_Factory implements Factory<DefaultEmbeddedConfigurationHandler> {
  private final Provider<PaymentElementLoader> paymentElementLoaderProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public DefaultEmbeddedConfigurationHandler_Factory(
      Provider<PaymentElementLoader> paymentElementLoaderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.paymentElementLoaderProvider = paymentElementLoaderProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public DefaultEmbeddedConfigurationHandler get() {
    // Providers are queried on each call and nothing is memoised here. Two get() calls therefore
    // give two handlers, which may share the loader and saved state if those bindings are scoped.
    return newInstance(paymentElementLoaderProvider.get(), savedStateHandleProvider.get());
  }

  public static DefaultEmbeddedConfigurationHandler_Factory create(
      Provider<PaymentElementLoader> paymentElementLoaderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new DefaultEmbeddedConfigurationHandler_Factory(paymentElementLoaderProvider, savedStateHandleProvider);
  }

  public static DefaultEmbeddedConfigurationHandler newInstance(
      PaymentElementLoader paymentElementLoader, SavedStateHandle savedStateHandle) {
    return new DefaultEmbeddedConfigurationHandler(paymentElementLoader, savedStateHandle);
  }
}
