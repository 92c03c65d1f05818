/*
 * Builds the CVC recollection ConfirmationDefinition for Dagger. It combines a stored module with
 * two lazily resolved inputs, the launcher factory and the handler, which are the types the other
 * two CVC factories in this package provide. get() resolves both providers and passes them, in
 * that order, to the module's provides method. The result is null-checked before it is returned.
 * create() is the construction path for the component, and nothing is cached.
 */
package com.stripe.android.paymentelement.confirmation.cvc;

import com.stripe.android.paymentelement.confirmation.ConfirmationDefinition;
import com.stripe.android.paymentsheet.cvcrecollection.CvcRecollectionHandler;
import com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection.CvcRecollectionLauncherFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import dagger.internal.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class CvcRecollectionConfirmationModule_ProvidesCvcConfirmationDefinitionFactory implements Factory<ConfirmationDefinition<?, ?, ?, ?>> {
  private final CvcRecollectionConfirmationModule module;

  /**
   * Resolved first in get(); its value becomes the first argument to the module method.
   */
  private final Provider<CvcRecollectionLauncherFactory> cvcRecollectionLauncherFactoryProvider;

  /**
   * Resolved second; if the first provider throws, this one is never asked.
   */
  private final Provider<CvcRecollectionHandler> cvcRecollectionHandlerProvider;

  public CvcRecollectionConfirmationModule_ProvidesCvcConfirmationDefinitionFactory(
      CvcRecollectionConfirmationModule module,
      Provider<CvcRecollectionLauncherFactory> cvcRecollectionLauncherFactoryProvider,
      Provider<CvcRecollectionHandler> cvcRecollectionHandlerProvider) {
    this.module = module;
    this.cvcRecollectionLauncherFactoryProvider = cvcRecollectionLauncherFactoryProvider;
    this.cvcRecollectionHandlerProvider = cvcRecollectionHandlerProvider;
  }

  @Override
  public ConfirmationDefinition<?, ?, ?, ?> get() {
    // Java evaluates arguments left to right, so the launcher factory is obtained before the
    // handler; swapping the arguments would change which provider runs first.
    return providesCvcConfirmationDefinition(module, cvcRecollectionLauncherFactoryProvider.get(), cvcRecollectionHandlerProvider.get());
  }

  public static CvcRecollectionConfirmationModule_ProvidesCvcConfirmationDefinitionFactory create(
      CvcRecollectionConfirmationModule module,
      Provider<CvcRecollectionLauncherFactory> cvcRecollectionLauncherFactoryProvider,
      Provider<CvcRecollectionHandler> cvcRecollectionHandlerProvider) {
    return new CvcRecollectionConfirmationModule_ProvidesCvcConfirmationDefinitionFactory(module, cvcRecollectionLauncherFactoryProvider, cvcRecollectionHandlerProvider);
  }

  /**
   * Static form for callers that already hold the module and both resolved inputs, skipping the
   * Provider fields.
   */
  public static ConfirmationDefinition<?, ?, ?, ?> providesCvcConfirmationDefinition(
      CvcRecollectionConfirmationModule instance,
      CvcRecollectionLauncherFactory cvcRecollectionLauncherFactory,
      CvcRecollectionHandler cvcRecollectionHandler) {
    ConfirmationDefinition<?, ?, ?, ?> definition = instance.providesCvcConfirmationDefinition(cvcRecollectionLauncherFactory, cvcRecollectionHandler);
    // Throws a NullPointerException if the module returned null.
    Preconditions.checkNotNullFromProvides(definition);
    return definition;
  }
}
