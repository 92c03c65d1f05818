/*
 * Dagger factory that turns an EmbeddedFormInteractorFactory into the
 * DefaultVerticalModeFormInteractor injected into FormActivity, leaving the actual construction to
 * FormActivityModule.Companion.provideFormInteractor. get() pulls the interactor factory from its
 * provider on every call, so the component wraps this factory in DoubleCheck to keep a single
 * interactor.
 */
package com.stripe.android.paymentelement.embedded.form;

import com.stripe.android.paymentsheet.verticalmode.DefaultVerticalModeFormInteractor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import dagger.internal.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FormActivityModule_Companion_ProvideFormInteractorFactory implements Factory<DefaultVerticalModeFormInteractor> {
  // Read on each get(), so with an unscoped upstream a new interactor factory is obtained every
  // time.
  private final Provider<EmbeddedFormInteractorFactory> interactorFactoryProvider;

  public FormActivityModule_Companion_ProvideFormInteractorFactory(
      Provider<EmbeddedFormInteractorFactory> interactorFactoryProvider) {
    this.interactorFactoryProvider = interactorFactoryProvider;
  }

  @Override
  public DefaultVerticalModeFormInteractor get() {
    return provideFormInteractor(interactorFactoryProvider.get());
  }

  public static FormActivityModule_Companion_ProvideFormInteractorFactory create(
      Provider<EmbeddedFormInteractorFactory> interactorFactoryProvider) {
    return new FormActivityModule_Companion_ProvideFormInteractorFactory(interactorFactoryProvider);
  }

  public static DefaultVerticalModeFormInteractor provideFormInteractor(
      EmbeddedFormInteractorFactory interactorFactory) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // callers of the binding never receive null.
    return Preconditions.checkNotNullFromProvides(FormActivityModule.Companion.provideFormInteractor(interactorFactory));
  }
}
