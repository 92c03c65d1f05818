/*
 * Dagger factory that supplies the coroutine scope qualified as ViewModelScope, built from the
 * IOContext-qualified coroutine context by FormActivityModule.Companion.provideViewModelScope.
 * get() calls that module method each time it is invoked, so sharing one scope depends on the
 * DoubleCheck wrapper the component applies.
 */
package com.stripe.android.paymentelement.embedded.form;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import dagger.internal.Provider;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "com.stripe.android.core.injection.ViewModelScope",
    "com.stripe.android.core.injection.IOContext"
})
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FormActivityModule_Companion_ProvideViewModelScopeFactory implements Factory<CoroutineScope> {
  // Fetched on each get(), so the scope is built from whatever context the IO provider returns at
  // that moment.
  private final Provider<CoroutineContext> ioContextProvider;

  public FormActivityModule_Companion_ProvideViewModelScopeFactory(
      Provider<CoroutineContext> ioContextProvider) {
    this.ioContextProvider = ioContextProvider;
  }

  @Override
  public CoroutineScope get() {
    return provideViewModelScope(ioContextProvider.get());
  }

  public static FormActivityModule_Companion_ProvideViewModelScopeFactory create(
      Provider<CoroutineContext> ioContextProvider) {
    return new FormActivityModule_Companion_ProvideViewModelScopeFactory(ioContextProvider);
  }

  public static CoroutineScope provideViewModelScope(CoroutineContext ioContext) {
    // Throws NullPointerException if the module returns null instead of a scope.
    return Preconditions.checkNotNullFromProvides(FormActivityModule.Companion.provideViewModelScope(ioContext));
  }
}
