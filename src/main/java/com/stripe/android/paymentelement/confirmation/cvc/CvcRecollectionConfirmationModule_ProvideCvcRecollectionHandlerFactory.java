/*
 * Supplies CvcRecollectionHandler to Dagger by calling the no-argument provides method on a stored
 * CvcRecollectionConfirmationModule. The handler it yields is one of the two inputs the CVC
 * confirmation definition factory pulls through its Provider fields. Nothing is cached here, so
 * each get() calls the module again.
 */
package com.stripe.android.paymentelement.confirmation.cvc;

import com.stripe.android.paymentsheet.cvcrecollection.CvcRecollectionHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class CvcRecollectionConfirmationModule_ProvideCvcRecollectionHandlerFactory implements Factory<CvcRecollectionHandler> {
  /**
   * Receiver for the instance provides method; a null module makes get() fail with a
   * NullPointerException.
   */
  private final CvcRecollectionConfirmationModule module;

  public CvcRecollectionConfirmationModule_ProvideCvcRecollectionHandlerFactory(
      CvcRecollectionConfirmationModule module) {
    this.module = module;
  }

  @Override
  public CvcRecollectionHandler get() {
    // Routes through the static method so both entry points share one null check.
    return provideCvcRecollectionHandler(module);
  }

  public static CvcRecollectionConfirmationModule_ProvideCvcRecollectionHandlerFactory create(
      CvcRecollectionConfirmationModule module) {
    return new CvcRecollectionConfirmationModule_ProvideCvcRecollectionHandlerFactory(module);
  }

  /**
   * Static form for direct use by generated code. The handler goes through Preconditions.checkNotNullFromProvides before
   * it is returned.
   */
  public static CvcRecollectionHandler provideCvcRecollectionHandler(
      CvcRecollectionConfirmationModule instance) {
    // If the module returns null, the check throws a NullPointerException with Dagger's message
    // about a null from a non-@Nullable provides method.
    CvcRecollectionHandler handler = instance.provideCvcRecollectionHandler();
    Preconditions.checkNotNullFromProvides(handler);
    return handler;
  }
}
