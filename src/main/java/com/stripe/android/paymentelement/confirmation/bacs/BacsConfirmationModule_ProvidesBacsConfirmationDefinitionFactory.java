/*
 * Produces the Bacs ConfirmationDefinition for Dagger. It passes a stored BacsConfirmationModule
 * and the launcher factory from its provider to the module's provides method. The launcher factory
 * provider is read on each get(), so every definition is built from whatever that binding returns
 * at the time. This class caches nothing, and the result is exposed only as the wildcard
 * ConfirmationDefinition<?, ?, ?, ?> type.
 */
package com.stripe.android.paymentelement.confirmation.bacs;

import com.stripe.android.paymentelement.confirmation.ConfirmationDefinition;
import com.stripe.android.paymentsheet.paymentdatacollection.bacs.BacsMandateConfirmationLauncherFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import dagger.internal.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class BacsConfirmationModule_ProvidesBacsConfirmationDefinitionFactory implements Factory<ConfirmationDefinition<?, ?, ?, ?>> {
  /**
   * Held as a concrete instance because the provides method is an instance method on the module;
   * it is passed as the receiver in the static method.
   */
  private final BacsConfirmationModule module;

  /**
   * Not resolved until get() runs, so building this factory does not create a launcher factory.
   */
  private final Provider<BacsMandateConfirmationLauncherFactory> bacsMandateConfirmationLauncherFactoryProvider;

  public BacsConfirmationModule_ProvidesBacsConfirmationDefinitionFactory(
      BacsConfirmationModule module,
      Provider<BacsMandateConfirmationLauncherFactory> bacsMandateConfirmationLauncherFactoryProvider) {
    this.module = module;
    this.bacsMandateConfirmationLauncherFactoryProvider = bacsMandateConfirmationLauncherFactoryProvider;
  }

  @Override
  public ConfirmationDefinition<?, ?, ?, ?> get() {
    // Any exception from the launcher factory provider propagates out of get() before the module
    // is called.
    return providesBacsConfirmationDefinition(module, bacsMandateConfirmationLauncherFactoryProvider.get());
  }

  public static BacsConfirmationModule_ProvidesBacsConfirmationDefinitionFactory create(
      BacsConfirmationModule module,
      Provider<BacsMandateConfirmationLauncherFactory> bacsMandateConfirmationLauncherFactoryProvider) {
    return new BacsConfirmationModule_ProvidesBacsConfirmationDefinitionFactory(module, bacsMandateConfirmationLauncherFactoryProvider);
  }

  /**
   * Static form the component can use with a module and a resolved launcher factory already in
   * hand, skipping the Provider indirection.
   */
  public static ConfirmationDefinition<?, ?, ?, ?> providesBacsConfirmationDefinition(
      BacsConfirmationModule instance,
      BacsMandateConfirmationLauncherFactory bacsMandateConfirmationLauncherFactory) {
    ConfirmationDefinition<?, ?, ?, ?> definition = instance.providesBacsConfirmationDefinition(bacsMandateConfirmationLauncherFactory);
    // Throws a NullPointerException if the module returned null, so a null never reaches a
    // non-nullable injection site.
    Preconditions.checkNotNullFromProvides(definition);
    return definition;
  }
}
