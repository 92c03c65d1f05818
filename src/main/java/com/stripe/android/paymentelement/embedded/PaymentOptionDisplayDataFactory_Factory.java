/*
 * Produces PaymentOptionDisplayDataFactory objects from a PaymentSelection.IconLoader and an
 * Android Context, both taken from providers. get() resolves them in that order and calls
 * newInstance, which is the direct constructor call. create() only stores the providers.
 */
package com.stripe.android.paymentelement.embedded;

import android.content.Context;

import com.stripe.android.paymentsheet.model.PaymentSelection;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class PaymentOptionDisplayDataFactory_Factory implements Factory<PaymentOptionDisplayDataFactory> {
  private final Provider<PaymentSelection.IconLoader> iconLoaderProvider;

  /**
   * The graph's Context binding decides which Context arrives here; this class does not choose
   * between an application and an activity context.
   */
  private final Provider<Context> contextProvider;

  public PaymentOptionDisplayDataFactory_Factory(
      Provider<PaymentSelection.IconLoader> iconLoaderProvider,
      Provider<Context> contextProvider) {
    this.iconLoaderProvider = iconLoaderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PaymentOptionDisplayDataFactory get() {
    // No caching: each call builds a new display-data factory.
    return newInstance(iconLoaderProvider.get(), contextProvider.get());
  }

  public static PaymentOptionDisplayDataFactory_Factory create(
      Provider<PaymentSelection.IconLoader> iconLoaderProvider,
      Provider<Context> contextProvider) {
    return new PaymentOptionDisplayDataFactory_Factory(iconLoaderProvider, contextProvider);
  }

  public static PaymentOptionDisplayDataFactory newInstance(PaymentSelection.IconLoader iconLoader,
      Context context) {
    return new PaymentOptionDisplayDataFactory(iconLoader, context);
  }
}
