/*
 * Supplies CvcRecollectionLauncherFactory to Dagger from a stored
 * CvcRecollectionConfirmationModule. The provides method takes no arguments, so the module is the
 * only field. The launcher factory it returns is the first argument that the CVC confirmation
 * definition factory resolves. Each get() calls the module anew.
 */
package com.stripe.android.paymentelement.confirmation.cvc;

import com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection.CvcRecollectionLauncherFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class CvcRecollectionConfirmationModule_ProvideCvcRecollectionLauncherFactoryFactory implements Factory<CvcRecollectionLauncherFactory> {
  /**
   * Used as the receiver of provideCvcRecollectionLauncherFactory on every get().
   */
  private final CvcRecollectionConfirmationModule module;

  public CvcRecollectionConfirmationModule_ProvideCvcRecollectionLauncherFactoryFactory(
      CvcRecollectionConfirmationModule module) {
    this.module = module;
  }

  @Override
  public CvcRecollectionLauncherFactory get() {
    // Delegates to the static method so both entry points apply the same null check.
    return provideCvcRecollectionLauncherFactory(module);
  }

  public static CvcRecollectionConfirmationModule_ProvideCvcRecollectionLauncherFactoryFactory create(
      CvcRecollectionConfirmationModule module) {
    return new CvcRecollectionConfirmationModule_ProvideCvcRecollectionLauncherFactoryFactory(module);
  }

  /**
   * Static form for callers that already hold the module. The result passes through
   * Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static CvcRecollectionLauncherFactory provideCvcRecollectionLauncherFactory(
      CvcRecollectionConfirmationModule instance) {
    // A null here is turned into a NullPointerException by the next line instead of flowing into
    // the definition factory.
    CvcRecollectionLauncherFactory factory = instance.provideCvcRecollectionLauncherFactory();
    Preconditions.checkNotNullFromProvides(factory);
    return factory;
  }
}
