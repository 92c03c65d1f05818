/*
 * Supplies an Android Resources object for dependency injection by turning a Context into
 * Resources. The constructor and create only store the Context provider, and get() pulls a Context
 * from it on every call. It hands that Context to the static provideResources, which delegates to
 * the module companion and checks the result for null. Callers that already hold a Context can
 * call provideResources directly and skip the provider.
 */
package com.stripe.android.paymentelement.embedded;

import android.content.Context;
import android.content.res.Resources;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class SharedPaymentElementViewModelModule_Companion_ProvideResourcesFactory implements Factory<Resources> {
  private final Provider<Context> contextProvider;

  public SharedPaymentElementViewModelModule_Companion_ProvideResourcesFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Resources get() {
    return provideResources(contextProvider.get());
  }

  public static SharedPaymentElementViewModelModule_Companion_ProvideResourcesFactory create(
      Provider<Context> contextProvider) {
    return new SharedPaymentElementViewModelModule_Companion_ProvideResourcesFactory(contextProvider);
  }

  public static Resources provideResources(Context context) {
    Resources resources = SharedPaymentElementViewModelModule.Companion.provideResources(context);
    // A null from the companion throws here, when the value is provided, rather than reaching the
    // code it is injected into.
    Preconditions.checkNotNullFromProvides(resources);
    return resources;
  }
}
