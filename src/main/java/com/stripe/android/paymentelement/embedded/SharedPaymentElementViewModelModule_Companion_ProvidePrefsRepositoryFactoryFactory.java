/*
 * Supplies a function that turns a PaymentSheet.CustomerConfiguration into a PrefsRepository. The
 * companion of SharedPaymentElementViewModelModule builds that function from an application
 * Context and a work CoroutineContext. get() resolves both providers and passes them to the static
 * provides method, which checks the returned function for null. A repository is obtained only
 * later, when the function is invoked with a customer configuration.
 */
package com.stripe.android.paymentelement.embedded;

import android.content.Context;

import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PrefsRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function1;

@DaggerGenerated
@QualifierMetadata("com.stripe.android.core.injection.IOContext")
@ScopeMetadata
public final class SharedPaymentElementViewModelModule_Companion_ProvidePrefsRepositoryFactoryFactory implements Factory<Function1<PaymentSheet.CustomerConfiguration, PrefsRepository>> {
  private final Provider<Context> appContextProvider;

  private final Provider<CoroutineContext> workContextProvider;

  public SharedPaymentElementViewModelModule_Companion_ProvidePrefsRepositoryFactoryFactory(
      Provider<Context> appContextProvider,
      Provider<CoroutineContext> workContextProvider) {
    this.appContextProvider = appContextProvider;
    this.workContextProvider = workContextProvider;
  }

  @Override
  public Function1<PaymentSheet.CustomerConfiguration, PrefsRepository> get() {
    // Each get() builds a new function from freshly resolved inputs, with the Context resolved
    // before the CoroutineContext.
    return providePrefsRepositoryFactory(appContextProvider.get(), workContextProvider.get());
  }

  public static SharedPaymentElementViewModelModule_Companion_ProvidePrefsRepositoryFactoryFactory create(
      Provider<Context> appContextProvider,
      Provider<CoroutineContext> workContextProvider) {
    return new SharedPaymentElementViewModelModule_Companion_ProvidePrefsRepositoryFactoryFactory(appContextProvider, workContextProvider);
  }

  public static Function1<PaymentSheet.CustomerConfiguration, PrefsRepository> providePrefsRepositoryFactory(
      Context appContext, CoroutineContext workContext) {
    // Preconditions.checkNotNullFromProvides makes a null function from the companion an immediate failure here, rather
    // than at the first invocation.
    return Preconditions.checkNotNullFromProvides(SharedPaymentElementViewModelModule.Companion.providePrefsRepositoryFactory(appContext, workContext));
  }
}
