/*
 * Supplies a StripeImageLoader built from a Context for dependency injection. get() fetches a
 * Context from the stored provider each time it runs and passes it through
 * provideStripeImageLoader, which delegates to the module companion and rejects a null loader. The
 * Singleton entry in the scope metadata is not enforced inside this class: repeated get() calls on
 * one instance construct through the companion each time.
 */
package com.stripe.android.paymentelement.embedded;

import android.content.Context;

import com.stripe.android.uicore.image.StripeImageLoader;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class SharedPaymentElementViewModelModule_Companion_ProvideStripeImageLoaderFactory implements Factory<StripeImageLoader> {
  private final Provider<Context> contextProvider;

  public SharedPaymentElementViewModelModule_Companion_ProvideStripeImageLoaderFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StripeImageLoader get() {
    return provideStripeImageLoader(contextProvider.get());
  }

  public static SharedPaymentElementViewModelModule_Companion_ProvideStripeImageLoaderFactory create(
      Provider<Context> contextProvider) {
    return new SharedPaymentElementViewModelModule_Companion_ProvideStripeImageLoaderFactory(contextProvider);
  }

  public static StripeImageLoader provideStripeImageLoader(Context context) {
    StripeImageLoader loader = SharedPaymentElementViewModelModule.Companion.provideStripeImageLoader(context);
    // Throws if the companion returned null, so a missing loader fails at provision time instead
    // of at first use.
    Preconditions.checkNotNullFromProvides(loader);
    return loader;
  }
}
