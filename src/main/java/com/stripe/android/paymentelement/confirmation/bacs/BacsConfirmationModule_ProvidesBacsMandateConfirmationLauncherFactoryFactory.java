/*
 * Supplies BacsMandateConfirmationLauncherFactory to Dagger by calling the provides method on a
 * stored BacsConfirmationModule. That method takes no dependencies, so the class needs no Provider
 * fields. create() wraps the module once, and each get() asks the module again with no caching.
 */
package com.stripe.android.paymentelement.confirmation.bacs;

import com.stripe.android.paymentsheet.paymentdatacollection.bacs.BacsMandateConfirmationLauncherFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class BacsConfirmationModule_ProvidesBacsMandateConfirmationLauncherFactoryFactory implements Factory<BacsMandateConfirmationLauncherFactory> {
  /**
   * Passed as the receiver on every get(); a null module makes that call fail with a
   * NullPointerException.
   */
  private final BacsConfirmationModule module;

  public BacsConfirmationModule_ProvidesBacsMandateConfirmationLauncherFactoryFactory(
      BacsConfirmationModule module) {
    this.module = module;
  }

  @Override
  public BacsMandateConfirmationLauncherFactory get() {
    // Delegates to the static method so the instance path and the static path run the same null
    // check.
    return providesBacsMandateConfirmationLauncherFactory(module);
  }

  public static BacsConfirmationModule_ProvidesBacsMandateConfirmationLauncherFactoryFactory create(
      BacsConfirmationModule module) {
    return new BacsConfirmationModule_ProvidesBacsMandateConfirmationLauncherFactoryFactory(module);
  }

  /**
   * Static form used when the module instance is already at hand. The result passes through
   * Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static BacsMandateConfirmationLauncherFactory providesBacsMandateConfirmationLauncherFactory(
      BacsConfirmationModule instance) {
    // A null from the module makes the following check throw rather than pass null to a dependent
    // binding such as the Bacs definition factory, which takes this type as input.
    BacsMandateConfirmationLauncherFactory factory = instance.providesBacsMandateConfirmationLauncherFactory();
    Preconditions.checkNotNullFromProvides(factory);
    return factory;
  }
}
